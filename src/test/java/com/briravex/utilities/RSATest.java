/*
 * Tests the RSA command-line tool by calling its main method with genrsa, encrypt and decrypt
 * arguments and reading what it prints. Each test first writes a fresh key pair into a temporary
 * folder. It then checks a full round trip, the key size, a failure to write keys, that two
 * encryptions of one message differ, and that an overlong message prints nothing.
 */
package com.briravex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RSATest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void registerProvider() {
        // Registers the Bouncy Castle provider once for the whole class, before any test calls
        // RSA.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Returns what RSA.main prints to standard output, trimmed of surrounding whitespace. The
     * finally block puts the real System.out back even when main throws, so a failing call does
     * not swallow the output of later tests.
     */
    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            RSA.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString().trim();
    }

    @Test
    public void encryptsWithThePublicKeyAndDecryptsWithThePrivateOne() {
        File publicKey = new File(folder.getRoot(), "public.key");
        File privateKey = new File(folder.getRoot(), "private.key");

        run("genrsa", publicKey.getPath(), privateKey.getPath());
        // The ciphertext is printed as text, so it can be passed straight back as the decrypt
        // argument.
        String encrypted = run("encrypt", publicKey.getPath(), "hello world");

        assertNotEquals("hello world", encrypted);
        assertEquals("hello world", run("decrypt", privateKey.getPath(), encrypted));
    }

    @Test
    public void genrsaMakesKeysOf2048BitsAndFailsWhenItCannotWriteThem() throws Exception {
        File publicKey = new File(folder.getRoot(), "public.key");
        run("genrsa", publicKey.getPath(), new File(folder.getRoot(), "private.key").getPath());
        try (FileInputStream in = new FileInputStream(publicKey)) {
            // The public key file is read back and cast to RSAPublicKey; its modulus must be
            // exactly 2048 bits.
            assertEquals(2048, ((RSAPublicKey) RSA.readKeyFromFile(in)).getModulus().bitLength());
        }

        File missing = new File(folder.getRoot(), "missing");
        // The folder named missing is never created, so writing either key fails, and main is
        // expected to let a RuntimeException out.
        assertThrows(RuntimeException.class, () -> run("genrsa", new File(missing, "public.key").getPath(), new File(missing, "private.key").getPath()));
    }

    @Test
    public void theSameMessageEncryptsDifferentlyEachTimeAndATooLongOneGivesNoResult() {
        File publicKey = new File(folder.getRoot(), "public.key");
        run("genrsa", publicKey.getPath(), new File(folder.getRoot(), "private.key").getPath());

        // Encrypting the same plaintext twice must give two different ciphertexts.
        assertNotEquals(run("encrypt", publicKey.getPath(), "hello world"), run("encrypt", publicKey.getPath(), "hello world"));
        // A char[300] is all '\0', so the replace gives 300 'a' characters. That exceeds the 256
        // bytes of a 2048-bit modulus, so encrypt prints nothing and the trimmed output is empty.
        assertEquals("", run("encrypt", publicKey.getPath(), new String(new char[300]).replace('\0', 'a')));
    }
}
