package com.ibm.security.krb5.internal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

/**
 * Test rule: points java.security.krb5.conf at a file the test writes, and
 * restores the property afterwards.
 */
public class Krb5ConfRule extends TemporaryFolder {

    private static final String PROPERTY = "java.security.krb5.conf";

    private String saved;

    @Override
    protected void before() throws Throwable {
        super.before();
        saved = System.getProperty(PROPERTY);
    }

    @Override
    protected void after() {
        if (saved == null) {
            System.clearProperty(PROPERTY);
        } else {
            System.setProperty(PROPERTY, saved);
        }
        super.after();
    }

    /** Writes the text as krb5.conf; null points the property at a missing file. */
    public void write(String text) throws Exception {
        File file = new File(getRoot(), "krb5.conf");
        if (text != null) {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty(PROPERTY, file.getPath());
    }
}
