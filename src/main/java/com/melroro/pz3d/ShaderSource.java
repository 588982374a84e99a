package com.melroro.pz3d;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads shader sources from the classpath folder /shaders/. */
final class ShaderSource {
    /** A missing source is a FileNotFoundException naming it. */
    static String read(String name) throws IOException {
        try (InputStream input = ShaderSource.class.getResourceAsStream("/shaders/" + name)) {
            if (input == null) throw new FileNotFoundException("/shaders/" + name);
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private ShaderSource() {}
}
