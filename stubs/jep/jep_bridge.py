# Bridge of the jep stand-in (stubs/jep/SharedInterpreter.java): runs the requests that Java sends
# on stdin in one namespace and answers on the original stdout; what the code prints goes to stderr.
# Requests: 'x' code (exec), 's' name value (set), 'g' expression (get), 'q' (quit). Answers: 'K',
# 'V' value, or 'E' message. Values are tagged big-endian frames (see SharedInterpreter).
import os
import struct
import sys

import numpy as np

requests = sys.stdin.buffer
answers = os.fdopen(os.dup(1), 'wb')
os.dup2(2, 1)
namespace = {'__name__': '__main__'}


def read(n):
    data = requests.read(n)
    if len(data) < n:
        sys.exit(0)
    return data


def read_string():
    return read(struct.unpack('>i', read(4))[0]).decode('utf-8')


def read_value():
    tag = read(1)
    if tag == b'N':
        return None
    if tag == b'Z':
        return read(1) != b'\0'
    if tag == b'J':
        return struct.unpack('>q', read(8))[0]
    if tag == b'D':
        return struct.unpack('>d', read(8))[0]
    if tag == b'T':
        return read_string()
    if tag == b'A':
        dtype = np.dtype('>' + read(1).decode())
        length = struct.unpack('>i', read(4))[0]
        return np.frombuffer(read(length * dtype.itemsize), dtype).astype(dtype.newbyteorder('='))
    return [read_value() for _ in range(struct.unpack('>i', read(4))[0])]


def string(text):
    data = text.encode('utf-8')
    return struct.pack('>i', len(data)) + data


def value(v):
    if v is None:
        return b'N'
    if isinstance(v, (bool, np.bool_)):
        return b'Z' + (b'\1' if v else b'\0')
    if isinstance(v, (int, np.integer)):
        return b'J' + struct.pack('>q', int(v))
    if isinstance(v, (float, np.floating)):
        return b'D' + struct.pack('>d', float(v))
    if isinstance(v, str):
        return b'T' + string(v)
    if isinstance(v, np.ndarray) and v.ndim == 1 and v.dtype.kind in 'biuf':
        code = '?' if v.dtype.kind == 'b' else 'd' if v.dtype.kind == 'f' else 'b' if v.dtype == np.int8 else 'q'
        return b'A' + code.encode() + struct.pack('>i', len(v)) + v.astype('>' + code).tobytes()
    if isinstance(v, dict):
        return b'M' + struct.pack('>i', len(v)) + b''.join(value(k) + value(e) for k, e in v.items())
    if hasattr(v, 'tolist') and not isinstance(v, (list, tuple)):
        return value(v.tolist())
    items = list(v)
    return b'L' + struct.pack('>i', len(items)) + b''.join(value(e) for e in items)


while True:
    request = requests.read(1)
    if request in (b'', b'q'):
        break
    text = read_string()
    try:
        if request == b's':
            namespace[text] = read_value()
            answer = b'K'
        elif request == b'g':
            answer = b'V' + value(eval(text, namespace))
        else:
            exec(compile(text, '<java>', 'exec'), namespace)
            answer = b'K'
    except Exception as e:
        answer = b'E' + string('%s: %s' % (type(e).__name__, e))
    sys.stdout.flush()
    answers.write(answer)
    answers.flush()
