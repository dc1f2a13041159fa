# Stand-in for the pgenlib module (no registry here serves it), with the members the project calls
# (gtb/toolkit/plink/PGENWriter and PGENReader). PgenWriter writes an unphased biallelic file
# itself as a fixed-width .pgen (magic 6c 1b, mode 02, variant and sample counts, 2-bit allele
# counts, 3 = missing) and hands phased or multi-allelic data to plink2 (--vcf ... --make-pgen);
# PgenReader reads through plink2 (--export vcf). plink2 is the one on the PATH.
import os
import shutil
import subprocess
import tempfile

import numpy as np


def _plink2(folder, *options):
    log = subprocess.run(['plink2', '--allow-extra-chr', '--threads', '1', '--out', os.path.join(folder, 'x')] +
                         list(options), stdout=subprocess.PIPE, stderr=subprocess.STDOUT)
    if log.returncode != 0:
        raise RuntimeError('plink2 failed: ' + log.stdout.decode(errors='replace'))
    return os.path.join(folder, 'x')


class PgenWriter:
    def __init__(self, filename, sample_ct, variant_ct, allele_ct_limit=2, hardcall_phase_present=False):
        self.filename = os.fsdecode(filename)
        self.sample_ct = sample_ct
        self.folder = tempfile.mkdtemp()
        # every variant as [phased, allele count] and its 2 alleles per sample (-1 missing)
        self.records = open(os.path.join(self.folder, 'records'), 'w+b')
        self.plain = not hardcall_phase_present
        self.variant_ct = 0

    def _append(self, phased, allele_ct, alleles):
        self.plain = self.plain and not phased and allele_ct <= 2
        self.records.write(np.array([phased, allele_ct], np.int16).tobytes())
        self.records.write(np.where((alleles < 0) | (alleles >= allele_ct), -1, alleles).astype(np.int16).tobytes())
        self.variant_ct += 1

    def append_biallelic(self, geno_int8):
        counts = np.asarray(geno_int8[:self.sample_ct]).astype(np.int16)
        alleles = np.stack([counts == 2, counts >= 1], axis=1).astype(np.int16)
        alleles[(counts < 0) | (counts > 2)] = -1
        self._append(False, 2, alleles.ravel())

    def append_alleles(self, allele_int32, all_phased=False, allele_ct=2):
        self._append(bool(all_phased), allele_ct, np.asarray(allele_int32[:2 * self.sample_ct]))

    def _read_records(self):
        self.records.seek(0)
        for _ in range(self.variant_ct):
            phased, allele_ct = np.frombuffer(self.records.read(4), np.int16)
            yield bool(phased), int(allele_ct), np.frombuffer(self.records.read(4 * self.sample_ct), np.int16)

    def close(self):
        if self.plain:
            with open(self.filename, 'wb') as pgen:
                pgen.write(b'\x6c\x1b\x02' + np.array([self.variant_ct, self.sample_ct], '<u4').tobytes() + b'\x40')
                for _, _, alleles in self._read_records():
                    codes = np.where(alleles[0::2] < 0, 3, alleles[0::2] + alleles[1::2]).astype(np.uint8)
                    codes = np.concatenate([codes, np.zeros(-len(codes) % 4, np.uint8)]).reshape(-1, 4)
                    pgen.write((codes << np.array([0, 2, 4, 6], np.uint8)).sum(axis=1, dtype=np.uint8).tobytes())
        else:
            vcf = os.path.join(self.folder, 'x.vcf')
            with open(vcf, 'w') as out:
                out.write('##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t' +
                          '\t'.join('s%d' % i for i in range(self.sample_ct)) + '\n')
                for i, (phased, allele_ct, alleles) in enumerate(self._read_records()):
                    # placeholder alleles: plink2 reads only the genotypes, the .pvar is the caller's
                    alts = ','.join('A' * (k + 1) for k in range(max(allele_ct - 1, 1)))
                    codes = np.where(alleles < 0, '.', alleles.astype(str))
                    separator = '|' if phased else '/'
                    out.write('1\t%d\tv%d\tC\t%s\t.\t.\t.\tGT\t' % (i + 1, i, alts) +
                              '\t'.join(a + separator + b for a, b in zip(codes[0::2], codes[1::2])) + '\n')
            made = _plink2(self.folder, '--vcf', vcf, '--vcf-half-call', 'missing', '--make-pgen')
            shutil.move(made + '.pgen', self.filename)
        self.records.close()
        shutil.rmtree(self.folder, ignore_errors=True)


class PvarReader:
    def __init__(self, filename):
        self.filename = os.fsdecode(filename)

    def close(self):
        pass


class PgenReader:
    def __init__(self, filename, raw_sample_ct=None, pvar=None):
        pgen = os.fsdecode(filename)
        prefix = pgen[:-5] if pgen.endswith('.pgen') else pgen
        self.folder = tempfile.mkdtemp()
        self.vcf = open(_plink2(self.folder, '--pgen', pgen, '--pvar', pvar.filename if pvar else prefix + '.pvar',
                                '--psam', prefix + '.psam', '--export', 'vcf') + '.vcf', 'rb')
        self.offsets = []
        self.phased = False
        offset = 0
        for line in self.vcf:
            if not line.startswith(b'#'):
                self.offsets.append(offset)
                self.phased = self.phased or b'|' in line.split(b'\t', 9)[9]
            elif not line.startswith(b'##'):
                self.sample_ct = len(line.split(b'\t')) - 9
            offset += len(line)

    def hardcall_phase_present(self):
        return self.phased

    def get_raw_sample_ct(self):
        return self.sample_ct

    def _alleles(self, variant_idx):
        """The allele count of a variant and its 2 alleles per sample, -9 for missing."""
        self.vcf.seek(self.offsets[variant_idx])
        fields = self.vcf.readline().rstrip(b'\r\n').split(b'\t')
        alleles = np.full(2 * self.sample_ct, -9, np.int32)
        for i, call in enumerate(fields[9:]):
            gt = call.split(b':', 1)[0].replace(b'|', b'/').split(b'/')
            if b'.' not in gt:
                alleles[2 * i], alleles[2 * i + 1] = int(gt[0]), int(gt[-1])
        return fields[4].count(b',') + 2, alleles

    def count(self, variant_idx, genocount_uint32_out, allele_idx=None):
        allele_ct, alleles = self._alleles(variant_idx)
        low, high = np.minimum(alleles[0::2], alleles[1::2]), np.maximum(alleles[0::2], alleles[1::2])
        # genotype (low, high) in VCF GL order, missing in the slot after the last genotype
        slots = np.where(low < 0, allele_ct * (allele_ct + 1) // 2, high * (high + 1) // 2 + low)
        genocount_uint32_out[:allele_ct * (allele_ct + 1) // 2 + 1] = np.bincount(slots, minlength=allele_ct * (allele_ct + 1) // 2 + 1)

    def read(self, variant_idx, geno_int8_out, allele_idx=1):
        _, alleles = self._alleles(variant_idx)
        counts = (alleles[0::2] == allele_idx).astype(np.int8) + (alleles[1::2] == allele_idx)
        geno_int8_out[:self.sample_ct] = np.where(alleles[0::2] < 0, -9, counts)

    def read_alleles(self, variant_idx, allele_int32_out):
        allele_int32_out[:2 * self.sample_ct] = self._alleles(variant_idx)[1]

    def close(self):
        self.vcf.close()
        shutil.rmtree(self.folder, ignore_errors=True)
