/*
 * Stand-in for the native library jECMCHPKC64, which the classes of br.com.jalrevel load and call
 * through their callNative methods. The real library and the HSM it drives can't be had: this one
 * drives any PKCS#11 module (SoftHSM2 here) and computes the EMV and CVC results itself, with DES
 * from OpenSSL, from key values it reads from the token. Each callNative reads the fields of its
 * object, writes its outputs only on status 0, and returns 0 or a code of EmvException.Error.
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <ctype.h>
#include <dlfcn.h>
#include <stdio.h>
#include <string.h>
#include <jni.h>
#include <openssl/des.h>
#include <p11-kit/pkcs11.h>

#define EC_ERR_NULL_POINTER          -0x01
#define EC_ERR_CRYPT_LOAD_LIB        -0x03
#define EC_ERR_CRYPT_LOAD_PROC       -0x04
#define EC_ERR_CRYPT_NOT_LOADED      -0x05
#define EC_ERR_INVALID_LEN_PAN       -0x0B
#define EC_ERR_INVALID_LEN_PANSEQNUM -0x0C
#define EC_ERR_INVALID_LEN_DATA      -0x0E
#define EC_ERR_INVALID_LEN_KEY       -0x0F
#define EC_ERR_INVALID_LEN_ATC       -0x10
#define EC_ERR_INVALID_LEN_ARQC      -0x11
#define EC_ERR_INVALID_LABEL_MK      -0x14

#define BUF 1024
#define NATIVE(cls) JNIEXPORT jint JNICALL Java_br_com_jalrevel_##cls##_callNative(JNIEnv *e, jobject o)
#define LOADED() if (!p11) return EC_ERR_CRYPT_NOT_LOADED
#define STR(var, name) char var[BUF]; if ((rc = str(e, o, name, var))) return rc
#define CHECK(x) if ((rc = (x))) return rc

static CK_FUNCTION_LIST_PTR p11;

static jfieldID fid(JNIEnv *e, jobject o, const char *name, const char *sig)
{
    return (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), name, sig);
}

static jlong getLong(JNIEnv *e, jobject o, const char *name) { return (*e)->GetLongField(e, o, fid(e, o, name, "J")); }
static jbyte getByte(JNIEnv *e, jobject o, const char *name) { return (*e)->GetByteField(e, o, fid(e, o, name, "B")); }
static void setLong(JNIEnv *e, jobject o, const char *name, jlong v) { (*e)->SetLongField(e, o, fid(e, o, name, "J"), v); }

static void setStr(JNIEnv *e, jobject o, const char *name, const char *v)
{
    (*e)->SetObjectField(e, o, fid(e, o, name, "Ljava/lang/String;"), (*e)->NewStringUTF(e, v));
}

/* Copies a String field into out (BUF bytes): null gives EC_ERR_NULL_POINTER, too long for BUF
 * EC_ERR_INVALID_LEN_DATA. */
static int str(JNIEnv *e, jobject o, const char *name, char *out)
{
    jstring s = (*e)->GetObjectField(e, o, fid(e, o, name, "Ljava/lang/String;"));
    if (!s) return EC_ERR_NULL_POINTER;
    jsize n = (*e)->GetStringUTFLength(e, s);
    if (n >= BUF) return EC_ERR_INVALID_LEN_DATA;
    (*e)->GetStringUTFRegion(e, s, 0, (*e)->GetStringLength(e, s), out);
    out[n] = 0;
    return 0;
}

/* 1 when s has min..max characters, each a decimal digit (hex digits when hex is set). */
static int chars(const char *s, size_t min, size_t max, int hex)
{
    size_t n = strlen(s);
    for (size_t i = 0; i < n; i++)
        if (!(hex ? isxdigit((unsigned char)s[i]) : isdigit((unsigned char)s[i]))) return 0;
    return n >= min && n <= max;
}

/* Hex text to bytes; returns the byte count, or -1 for an odd length or a non-hex digit. */
static int unhex(const char *s, unsigned char *out)
{
    size_t n = strlen(s);
    if (n % 2 || !chars(s, 0, n, 1)) return -1;
    for (size_t i = 0; i < n / 2; i++) sscanf(s + 2 * i, "%2hhx", &out[i]);
    return (int)(n / 2);
}

static void tohex(const unsigned char *b, int n, char *out)
{
    for (int i = 0; i < n; i++) sprintf(out + 2 * i, "%02X", b[i]);
}

/* Writes n bytes to a String field as upper-case hex. */
static void setHex(JNIEnv *e, jobject o, const char *name, const unsigned char *b, int n)
{
    char out[2 * BUF + 1];
    tohex(b, n, out);
    setStr(e, o, name, out);
}

/* Reads the CKA_VALUE of a key into v (at most 32 bytes) and its length into n. */
static CK_RV keyValue(CK_SESSION_HANDLE s, CK_OBJECT_HANDLE h, unsigned char *v, CK_ULONG *n)
{
    CK_ATTRIBUTE a = { CKA_VALUE, v, 32 };
    CK_RV rv = p11->C_GetAttributeValue(s, h, &a, 1);
    *n = a.ulValueLen;
    return rv;
}

static void des(const unsigned char *k, const unsigned char *in, unsigned char *out, int enc)
{
    DES_key_schedule ks;
    DES_set_key_unchecked((const_DES_cblock *)k, &ks);
    DES_ecb_encrypt((const_DES_cblock *)in, (DES_cblock *)out, &ks, enc);
}

/* Two-key triple DES encryption of one block: k holds the left and right keys. */
static void tdes(const unsigned char *k, const unsigned char *in, unsigned char *out)
{
    unsigned char t[8];
    des(k, in, t, DES_ENCRYPT);
    des(k + 8, t, t, DES_DECRYPT);
    des(k, t, out, DES_ENCRYPT);
}

/* Two 8-byte halves, 3DES(k, x) and 3DES(k, x with each byte changed by f), as a 16-byte key. */
static void deriveKey(const unsigned char *k, const unsigned char *x, unsigned char *out,
                      void (*f)(unsigned char *, int))
{
    unsigned char y[8];
    for (int half = 0; half < 2; half++) {
        memcpy(y, x, 8);
        f(y, half);
        tdes(k, y, out + 8 * half);
    }
}

static void invertRight(unsigned char *y, int half) { if (half) for (int i = 0; i < 8; i++) y[i] ^= 0xFF; }
static void markByte3(unsigned char *y, int half) { y[2] = half ? 0x0F : 0xF0; }

/* The session key SK of the card from the IMK behind handleKey, the PAN, its sequence number and
 * the ATC (EMV option A card key, then the common session key derivation). */
static int sessionKey(JNIEnv *e, jobject o, unsigned char *sk)
{
    int rc;
    STR(pan, "panHex");
    STR(seq, "panSeqNumberHex");
    STR(atc, "atcHex");
    if (!chars(pan, 12, 19, 0)) return EC_ERR_INVALID_LEN_PAN;
    if (!chars(seq, 2, 2, 0)) return EC_ERR_INVALID_LEN_PANSEQNUM;
    if (!chars(atc, 4, 16, 1)) return EC_ERR_INVALID_LEN_ATC;
    unsigned char imk[32], y[8], mk[16], r[8];
    CK_ULONG n;
    CHECK((int)keyValue(getLong(e, o, "session"), getLong(e, o, "handleKey"), imk, &n));
    if (n != 16) return EC_ERR_INVALID_LEN_KEY;
    char digits[BUF * 2] = "0000000000000000";
    strcat(strcat(digits, pan), seq);
    unhex(digits + strlen(digits) - 16, y);
    deriveKey(imk, y, mk, invertRight);
    char padded[17] = "0000000000000000";
    memcpy(padded, atc, strlen(atc));
    unhex(padded, r);
    deriveKey(mk, r, sk, markByte3);
    return 0;
}

NATIVE(EmvInitializeMCHPKC)
{
    int rc;
    STR(path, "cryptokiDll");
    void *lib = dlopen(path, RTLD_NOW);
    if (!lib) return EC_ERR_CRYPT_LOAD_LIB;
    CK_C_GetFunctionList getList = (CK_C_GetFunctionList)dlsym(lib, "C_GetFunctionList");
    CK_FUNCTION_LIST_PTR list;
    if (!getList || getList(&list) != CKR_OK) return EC_ERR_CRYPT_LOAD_PROC;
    p11 = list;
    CHECK((int)p11->C_Initialize(NULL));
    setLong(e, o, "cryptokiLib", (jlong)lib);
    setLong(e, o, "cryptoki", (jlong)p11);
    return 0;
}

/* Opens a read-write session on the slotId-th slot with a token (counting from 1) and, when
 * login is set, logs the user in with pin. */
static int openSession(JNIEnv *e, jobject o, CK_ULONG slotId, int login)
{
    int rc;
    CK_SLOT_ID slots[64];
    CK_ULONG count = 64;
    CK_SESSION_HANDLE s;
    CHECK((int)p11->C_GetSlotList(CK_TRUE, slots, &count));
    if (slotId < 1 || slotId > count) return CKR_SLOT_ID_INVALID;
    char pin[BUF] = "";
    if (login && (rc = str(e, o, "pin", pin))) return rc;
    CHECK((int)p11->C_OpenSession(slots[slotId - 1], CKF_SERIAL_SESSION | CKF_RW_SESSION, NULL, NULL, &s));
    rc = login ? (int)p11->C_Login(s, CKU_USER, (CK_UTF8CHAR_PTR)pin, strlen(pin)) : 0;
    if (rc && rc != CKR_USER_ALREADY_LOGGED_IN) {
        p11->C_CloseSession(s);
        return rc;
    }
    setLong(e, o, "session", s);
    return 0;
}

NATIVE(EmvOpenSessionMCHPKCSlotID)
{
    LOADED();
    return openSession(e, o, getLong(e, o, "slotId"), getByte(e, o, "logintoHSM"));
}

NATIVE(EmvOpenSessionMCHPKC)
{
    LOADED();
    return openSession(e, o, 1, 1);
}

NATIVE(EmvCloseSessionMCHPKC)
{
    LOADED();
    return (int)p11->C_CloseSession(getLong(e, o, "session"));
}

NATIVE(EmvFindSecretKeyMCHPKC)
{
    int rc;
    LOADED();
    STR(label, "labelMk");
    CK_SESSION_HANDLE s = getLong(e, o, "session");
    CK_OBJECT_CLASS cls = CKO_SECRET_KEY;
    CK_ATTRIBUTE t[] = { { CKA_CLASS, &cls, sizeof cls }, { CKA_LABEL, label, strlen(label) } };
    CK_OBJECT_HANDLE h;
    CK_ULONG found = 0;
    CHECK((int)p11->C_FindObjectsInit(s, t, 2));
    rc = (int)p11->C_FindObjects(s, &h, 1, &found);
    p11->C_FindObjectsFinal(s);
    if (rc) return rc;
    if (!found) return EC_ERR_INVALID_LABEL_MK;
    setLong(e, o, "derivedHandle", h);
    return 0;
}

/* Finds a BER-TLV tag in d (n bytes); its value's place and length go to v and vn. Returns 1 when
 * found, 0 when missing, -1 when the TLV is broken. */
static int tlv(const unsigned char *d, int n, unsigned tag, int *v, int *vn)
{
    for (int i = 0; i < n;) {
        unsigned t = d[i++];
        if ((t & 0x1F) == 0x1F) {
            if (i >= n) return -1;
            t = t << 8 | d[i++];
        }
        if (i >= n) return -1;
        int len = d[i++];
        if (len == 0x81 && i < n) len = d[i++];
        else if (len > 0x7F) return -1;
        if (i + len > n) return -1;
        if (t == tag) {
            *v = i;
            *vn = len;
            return 1;
        }
        i += len;
    }
    return 0;
}

NATIVE(EMVFormatDE55MCHIP)
{
    static const unsigned tags[] = { 0x9F02, 0x9F03, 0x9F1A, 0x95, 0x5F2A, 0x9A, 0x9C, 0x9F37, 0x82, 0x9F36, 0x9F10 };
    int rc;
    LOADED();
    STR(de55, "de55Hex");
    unsigned char d[BUF / 2], cam[BUF];
    int n = unhex(de55, d), m = 0, v, vn;
    if (n < 0) return EC_ERR_INVALID_LEN_DATA;
    for (int k = 0; k < 11; k++) {
        if (tlv(d, n, tags[k], &v, &vn) != 1) return EC_ERR_INVALID_LEN_DATA;
        if (tags[k] == 0x9F10) { /* the CVR: bytes 3 to 8 of the issuer application data */
            if (vn < 8) return EC_ERR_INVALID_LEN_DATA;
            v += 2;
            vn = 6;
        }
        memcpy(cam + m, d + v, vn);
        m += vn;
    }
    if (getByte(e, o, "padding")) {
        cam[m++] = 0x80;
        while (m % 8) cam[m++] = 0;
    }
    setHex(e, o, "camHex", cam, m);
    return 0;
}

NATIVE(EmvValidateArqcMCHPKC)
{
    int rc;
    LOADED();
    STR(version, "cryptogramVersion");
    STR(data, "dataHex");
    if (strcmp(version, "10")) return CKR_MECHANISM_INVALID;
    unsigned char sk[16], d[BUF], mac[8] = { 0 };
    int n = unhex(data, d);
    if (n <= 0) return EC_ERR_INVALID_LEN_DATA;
    CHECK(sessionKey(e, o, sk));
    while (n % 8) d[n++] = 0;
    /* ISO 9797-1 MAC algorithm 3: DES CBC with the left key, then the last block decrypted with
     * the right key and encrypted with the left. */
    for (int i = 0; i < n; i += 8) {
        for (int j = 0; j < 8; j++) mac[j] ^= d[i + j];
        des(sk, mac, mac, DES_ENCRYPT);
    }
    des(sk + 8, mac, mac, DES_DECRYPT);
    des(sk, mac, mac, DES_ENCRYPT);
    setHex(e, o, "arqcHex", mac, 8);
    return 0;
}

NATIVE(EmvGenerateArpcMCHPKC)
{
    int rc;
    LOADED();
    STR(arqcHex, "arqcHex");
    STR(code, "arpcresponsecode");
    unsigned char sk[16], arqc[BUF / 2], x[8] = { 0 };
    if (strlen(arqcHex) != 16 || unhex(arqcHex, arqc) != 8) return EC_ERR_INVALID_LEN_ARQC;
    if (strlen(code) != 4 || unhex(code, x) != 2) return EC_ERR_INVALID_LEN_DATA;
    CHECK(sessionKey(e, o, sk));
    for (int i = 0; i < 8; i++) x[i] ^= arqc[i];
    tdes(sk, x, x);
    setHex(e, o, "arpcHex", x, 8);
    return 0;
}

/* The 3-digit card verification code of the PAN, expiry and service code under the keys behind
 * ulCVkeyA and ulCVkeyB. */
static int cvc(JNIEnv *e, jobject o, char *code)
{
    int rc;
    STR(pan, "panHex");
    STR(expiry, "CardExpirationDateHex");
    STR(service, "ServiceCodeHex");
    if (!chars(pan, 12, 19, 0)) return EC_ERR_INVALID_LEN_PAN;
    if (!chars(expiry, 4, 4, 0) || !chars(service, 3, 3, 0)) return EC_ERR_INVALID_LEN_DATA;
    unsigned char ka[32], kb[32], k[16], d[16], r[8];
    CK_ULONG na, nb;
    CK_SESSION_HANDLE s = getLong(e, o, "session");
    CHECK((int)keyValue(s, getLong(e, o, "ulCVkeyA"), ka, &na));
    CHECK((int)keyValue(s, getLong(e, o, "ulCVkeyB"), kb, &nb));
    if (na < 8 || nb < 8) return EC_ERR_INVALID_LEN_KEY;
    memcpy(k, ka, 8);
    memcpy(k + 8, kb, 8);
    char digits[33] = "00000000000000000000000000000000";
    memcpy(digits, pan, strlen(pan));
    memcpy(digits + strlen(pan), expiry, 4);
    memcpy(digits + strlen(pan) + 4, service, 3);
    unhex(digits, d);
    des(k, d, r, DES_ENCRYPT);
    for (int i = 0; i < 8; i++) r[i] ^= d[8 + i];
    tdes(k, r, r);
    char hex[17];
    int m = 0;
    tohex(r, 8, hex);
    for (int pass = 0; pass < 2; pass++)
        for (int i = 0; i < 16 && m < 3; i++)
            if (pass == 0 && isdigit((unsigned char)hex[i])) code[m++] = hex[i];
            else if (pass == 1 && !isdigit((unsigned char)hex[i])) code[m++] = (char)('0' + hex[i] - 'A');
    code[3] = 0;
    return 0;
}

NATIVE(EcosEFTGenerateCVCode)
{
    int rc;
    char code[4];
    LOADED();
    CHECK(cvc(e, o, code));
    setStr(e, o, "outCVCode", code);
    return 0;
}

NATIVE(EcosEFTValidateCVCode)
{
    int rc;
    char code[4];
    LOADED();
    STR(given, "inCVCode");
    CHECK(cvc(e, o, code));
    return strcmp(code, given) ? CKR_SIGNATURE_INVALID : 0;
}
