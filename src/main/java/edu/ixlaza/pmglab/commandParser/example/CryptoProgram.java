/*
 * Command-line tool that encrypts a file with FileCrypto or, with -d, decrypts it. work first
 * builds the FileCrypto from --password. Unless --output is given, it derives the output name by
 * adding or stripping .enc. It then runs the operation and finally deletes the input, unless
 * --keep is passed or the output is the input itself. The early returns on errors skip that
 * deletion.
 */
package edu.ixlaza.pmglab.commandParser.example;

import edu.ixlaza.pmglab.ccf.CCFConfig;
import edu.ixlaza.pmglab.commandParser.CommandLineProgram;
import edu.ixlaza.pmglab.commandParser.annotation.Synopsis;
import edu.ixlaza.pmglab.commandParser.annotation.option.Option;
import edu.ixlaza.pmglab.commandParser.annotation.option.OptionGroup;
import edu.ixlaza.pmglab.commandParser.validator.PathExistsWarning;
import edu.ixlaza.pmglab.container.File;
import edu.ixlaza.pmglab.easytools.FileCrypto;
import edu.ixlaza.pmglab.unifyIO.Path;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Synopsis(
        usage = "crypto <input> [options]",
        api = FileCrypto.class,
        about = {
                "Encrypt or decrypt binary files using the Simple Substitution Cipher algorithm.",
                "The Simple Substitution Cipher is a symmetric encryption algorithm that replaces each byte in the input file with another byte based on a key. It is fast but vulnerable to frequency analysis attacks. We recommend using it only on binary files."
        }
)
@OptionGroup(items = {
        @Option(names = {"crypto", ""},
                type = Path.class,
                hidden = true,
                required = true),
        @Option(names = {"--output", "-o"},
                type = File.class,
                validateWith = PathExistsWarning.class,
                description = "Specify the output file path."),
        @Option(names = {"--decrypt", "-d"},
                type = Void.class,
                description = "Decrypt the specified file."),
        @Option(names = {"--password", "-p"},
                type = String.class,
                format = "--password <string>",
                description = "The password for encrypting/decrypting."),
        @Option(names = {"--keep", "-k"},
                type = Void.class,
                description = "Keep the input file(s) after the operation."),
})
public class CryptoProgram extends CommandLineProgram {
    private static final Logger logger = LoggerFactory.getLogger(CryptoProgram.class);

    private CryptoProgram(String[] args) {
        super(args, true);
    }

    @Override
    protected void work() throws Exception, Error {
        FileCrypto crypto;

        // FileCrypto is built from the password's UTF-8 bytes.
        if (options.passed("--password")) {
            String password = options.value("--password");
            crypto = new FileCrypto(password.getBytes(StandardCharsets.UTF_8)).silent(false);
        } else {
            // Without a password, decryption stops before any file is read or written.
            if (options.passed("--decrypt")) {
                logger.error("A password (--password) is required for decryption");
                return;
            }
            // Encryption without a password builds FileCrypto from the number 16; the password it
            // then reports is logged after encryption.
            crypto = new FileCrypto(16).silent(false);
        }

        Path inputFile = options.value("crypto");
        File outputFile;

        if (options.passed("--decrypt")) {
            // 解密
            if (!options.passed("--output")) {
                // 没有指定输出文件，将默认执行去除后缀名的操作
                outputFile = CCFConfig.get(inputFile.getFileName()).changeExtension("", ".enc");

                // When the name has no .enc suffix, the derived output equals the input, so the
                // run stops rather than overwrite the source.
                if (outputFile.equals(inputFile.getFileObject())) {
                    logger.error("Can't remove an extension (.enc) from {} -- please rename", inputFile);
                    return;
                }
            } else {
                outputFile = options.value("--output");
            }

            crypto.decryptFile(inputFile, outputFile);

            logger.info("Output: {}", outputFile);
        } else {
            // 加密
            if (!options.passed("--output")) {
                outputFile = CCFConfig.get(inputFile.getFileName()).addExtension(".enc");
            } else {
                outputFile = options.value("--output");
            }

            crypto.encryptFile(inputFile, outputFile);

            // The password bytes are decoded with the platform default charset and logged together
            // with the output path.
            logger.info("Password {} for {}", new String(crypto.getPassword()), outputFile);
        }

        // Deletion is skipped when output and input are the same file, since that would remove the
        // result itself.
        if (!outputFile.equals(inputFile.getFileObject()) && !options.passed("--keep")) {
            // 删除输入文件
            inputFile.delete();
        }
    }
}
