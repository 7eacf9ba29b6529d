package com.briravex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.Security;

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
        Security.addProvider(new BouncyCastleProvider());
    }

    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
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
        String encrypted = run("encrypt", publicKey.getPath(), "hello world");

        assertNotEquals("hello world", encrypted);
        assertEquals("hello world", run("decrypt", privateKey.getPath(), encrypted));
    }
}
