#!/usr/bin/env bash
# Stand-in build: compiles stubs/jecmchpkc.c (the stand-in for the native library jECMCHPKC64)
# into OUT/libjECMCHPKC64.so, and makes a fresh SoftHSM2 token (the stand-in for the HSM) in
# OUT/hsm, holding the test keys under the labels the code names.
# Usage: stubs/build.sh OUT PIN   (JAVA_HOME names the JDK whose JNI headers are used)
set -euo pipefail
out=$(realpath -m "$1"); pin=$2
here=$(dirname "$(realpath "$0")")
module=/usr/lib/softhsm/libsofthsm2.so
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(realpath "$(command -v javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -o "$out/libjECMCHPKC64.so" "$here/jecmchpkc.c" \
    -I"$jdk/include" -I"$jdk/include/linux" -I/usr/include/p11-kit-1 -lcrypto -ldl

rm -rf "$out/hsm"; mkdir -p "$out/hsm/tokens"
export SOFTHSM2_CONF=$out/hsm/softhsm2.conf
printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\n' "$out/hsm/tokens" > "$SOFTHSM2_CONF"
softhsm2-util --init-token --free --label EMV --so-pin 12345678 --pin "$pin" > /dev/null
key() { # label hex
    printf "$(sed 's/../\\x&/g' <<< "$2")" > "$out/hsm/key.bin"
    pkcs11-tool --module "$module" --login --pin "$pin" --write-object "$out/hsm/key.bin" \
        --type secrkey --key-type DES3:16 --label "$1" --extractable > /dev/null 2>&1 \
        || { echo "pkcs11-tool could not write the key $1" >&2; exit 1; }
}
key ECOSDTP-UK900-IMKAC-01-DES 9E15204313F7318ACB79B90BD986AD29
key MCHIPIMKac 9E15204313F7318ACB79B90BD986AD29
key CVKA 0123456789ABCDEF0123456789ABCDEF
key CVKB FEDCBA9876543210FEDCBA9876543210
rm "$out/hsm/key.bin"
