package com.privavik.pulse2.common.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Assert;

/**
 * Runs a main class in a new JVM with this class path, as a new start of the client.
 */
public class ChildJvm {

    /**
     * @return what the JVM printed; it must end with exit code 0
     */
    public static String run(Map<String, String> environment, List<String> jvmArguments,
            Class<?> main, String... arguments) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(jvmArguments);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(main.getName());
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(environment);
        Process process = builder.start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        String text = output.toString("UTF-8");
        Assert.assertEquals(text, 0, process.waitFor());
        return text;
    }
}
