/*
 * Checks that the loader extracts junixsocket's native library into natives under user.dir and
 * points the override property at that file, which junixsocket then loads. The platform test fakes
 * os.name and os.arch and checks the resource folder and suffix picked for each platform. It
 * byte-compares the extracted file with its classpath resource and checks that Windows leaves the
 * override unset.
 */
package dev.raldavo.rpc.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.newsclub.net.unix.AFSocket;

class JunixsocketLoaderTest {

    private static final String OVERRIDE = "org.newsclub.net.unix.library.override";

    @Test
    void extractsTheNativeLibraryThatJunixsocketLoads() throws Exception {
        JunixsocketLoader.loadJUnixSocketNatives();

        // Expects the natives folder under the real working directory, with the version-named
        // Linux file.
        File lib = new File(System.getProperty("user.dir"), "natives/libjunixsocket-native-2.10.1.so");
        assertTrue(lib.isFile());
        assertEquals(lib.getAbsolutePath(), System.getProperty(OVERRIDE));
        assertTrue(AFSocket.isSupported());
        assertEquals(lib.getAbsolutePath(), AFSocket.getLoadedLibrary());
    }

    // Extracts into a temporary user.dir, so that the library loaded by this JVM is never overwritten.
    @Test
    void picksTheLibraryOfEachPlatform(@TempDir Path dir) throws Exception {
        // Restored in finally so the faked os, arch, user.dir and override values don't leak into
        // other tests.
        Properties saved = (Properties) System.getProperties().clone();
        try {
            System.setProperty("user.dir", dir.toString());
            assertExtracts(dir, "Linux", "aarch64", "aarch64-Linux-clang", ".so");
            assertExtracts(dir, "Linux", "amd64", "amd64-Linux-clang", ".so");
            assertExtracts(dir, "Mac OS X", "aarch64", "aarch64-MacOSX-clang", ".dylib");

            // Cleared so the null check sees only what the Windows call leaves, not the macOS path
            // set above.
            System.clearProperty(OVERRIDE);
            System.setProperty("os.name", "Windows 11");
            JunixsocketLoader.loadJUnixSocketNatives();
            assertNull(System.getProperty(OVERRIDE));
        } finally {
            System.setProperties(saved);
        }
    }

    private static void assertExtracts(Path dir, String os, String arch, String folder, String suffix) throws Exception {
        System.setProperty("os.name", os);
        System.setProperty("os.arch", arch);
        JunixsocketLoader.loadJUnixSocketNatives();

        String libName = "libjunixsocket-native-2.10.1" + suffix;
        Path lib = dir.resolve("natives").resolve(libName);
        assertEquals(lib.toString(), System.getProperty(OVERRIDE));
        // For Linux on amd64 this reads lib/amd64-Linux-clang/jni/libjunixsocket-native-2.10.1.so.
        try (InputStream in = JunixsocketLoader.class.getClassLoader().getResourceAsStream("lib/" + folder + "/jni/" + libName)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(lib));
        }
    }
}
