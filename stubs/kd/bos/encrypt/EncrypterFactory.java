// Stand-in for the host platform: the platform's encrypters. The stand-in holds no key: it decrypts nothing.
package kd.bos.encrypt;

public final class EncrypterFactory {
    private EncrypterFactory() {
    }

    public static Encrypter getAesEncrypter() {
        return new Encrypter();
    }

    /** An encrypter without a key. */
    public static class Encrypter {
        public String decrypt(String text) {
            throw new UnsupportedOperationException("no decryption key on this host");
        }
    }
}
