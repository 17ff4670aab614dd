/*
 * Stand-in for the missing native library "openssl-encrypt" (libopenssl-encrypt.so): the JNI
 * methods of lib/crypto/DataEncryptionOpenSSL, handing on to Debian's libcrypto (OpenSSL).
 * An encrypted file is a random 16-byte IV, then the AES-CFB ciphertext of the whole input, as
 * DataEncryptionBC lays it out. The key is the caller's (16, 24 or 32 bytes: AES-128/192/256);
 * setBlocksize picks the CFB feedback size in bits (128, the default, 8 or 1).
 */
#include <jni.h>
#include <stdio.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_elvenia_mobileapp_lib_crypto_DataEncryptionOpenSSL_##name

static int feedback = 128;

static const EVP_CIPHER *cipher(int keylen)
{
	static const EVP_CIPHER *(*const aes[3][3])(void) = {
		{EVP_aes_128_cfb128, EVP_aes_128_cfb8, EVP_aes_128_cfb1},
		{EVP_aes_192_cfb128, EVP_aes_192_cfb8, EVP_aes_192_cfb1},
		{EVP_aes_256_cfb128, EVP_aes_256_cfb8, EVP_aes_256_cfb1}};
	int k = keylen == 16 ? 0 : keylen == 24 ? 1 : keylen == 32 ? 2 : -1;
	return k < 0 ? NULL : aes[k][feedback == 8 ? 1 : feedback == 1 ? 2 : 0]();
}

/* encrypts (enc 1) or decrypts (enc 0) the file at inp into outp; 0 on success, -1 on failure */
static jint crypt_file(JNIEnv *e, jstring outp, jstring inp, jbyteArray key, jint keylen, int enc)
{
	const char *o = (*e)->GetStringUTFChars(e, outp, NULL), *i = (*e)->GetStringUTFChars(e, inp, NULL);
	FILE *fi = fopen(i, "rb"), *fo = fi ? fopen(o, "wb") : NULL;
	const EVP_CIPHER *c = cipher(keylen);
	EVP_CIPHER_CTX *x = EVP_CIPHER_CTX_new();
	unsigned char k[32], iv[16], in[16384], out[16384 + 16];
	int ok = fo && c && x && keylen <= (*e)->GetArrayLength(e, key), m;
	size_t n;
	if (ok) (*e)->GetByteArrayRegion(e, key, 0, keylen, (jbyte *) k);
	ok = ok && (enc ? RAND_bytes(iv, 16) == 1 && fwrite(iv, 1, 16, fo) == 16 : fread(iv, 1, 16, fi) == 16)
		&& EVP_CipherInit_ex(x, c, NULL, k, iv, enc);
	while (ok && (n = fread(in, 1, sizeof in, fi)) > 0)
		ok = EVP_CipherUpdate(x, out, &m, in, (int) n) && fwrite(out, 1, m, fo) == (size_t) m;
	ok = ok && !ferror(fi) && EVP_CipherFinal_ex(x, out, &m) && fwrite(out, 1, m, fo) == (size_t) m;
	EVP_CIPHER_CTX_free(x);
	if (fo && fclose(fo)) ok = 0;
	if (fi) fclose(fi);
	(*e)->ReleaseStringUTFChars(e, outp, o);
	(*e)->ReleaseStringUTFChars(e, inp, i);
	return ok ? 0 : -1;
}

FN(jint, encodeFileFromJNI)(JNIEnv *e, jobject t, jstring enc, jstring orig, jbyteArray key, jint len) { return crypt_file(e, enc, orig, key, len, 1); }
FN(jint, decodeFileFromJNI)(JNIEnv *e, jobject t, jstring dec, jstring enc, jbyteArray key, jint len) { return crypt_file(e, dec, enc, key, len, 0); }
FN(void, setBlocksizeFromJNI)(JNIEnv *e, jobject t, jint blocksize) { feedback = blocksize; }
