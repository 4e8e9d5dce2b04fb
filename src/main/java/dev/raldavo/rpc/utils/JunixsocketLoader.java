/*
 * Copies the junixsocket native library for this platform from the classpath into a "natives"
 * folder under the working directory, then points junixsocket at that copy through a system
 * property. getPlatformFolder maps the OS and architecture names to a resource folder. On an
 * unknown platform the loader logs a warning and returns without extracting anything.
 */
package dev.raldavo.rpc.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JunixsocketLoader {

    private static final Logger logger = LoggerFactory.getLogger(JunixsocketLoader.class);

    public static void loadJUnixSocketNatives() throws IOException {
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();

        String platformFolder = getPlatformFolder(os, arch);
        // A null folder means the OS name matched neither Linux nor macOS, and that is only a
        // warning, not an error.
        if (platformFolder == null) {
            logger.warn("junixsocket natives not found for your platform, skipping native loading");
            return;
        }

        String resourcePath = "lib/" + platformFolder + "/jni/";
        String libName;
        // Any OS that is not Linux reaches this branch only as macOS, because getPlatformFolder
        // returned null for everything else.
        if(os.contains("linux")) {
            libName = "libjunixsocket-native-2.10.1.so";
        } else {
            libName = "libjunixsocket-native-2.10.1.dylib";
        }

        InputStream in = JunixsocketLoader.class.getClassLoader().getResourceAsStream(resourcePath + libName);
        // A known platform whose library is missing from the classpath is a failure, unlike an
        // unknown platform.
        if (in == null) {
            throw new IOException("Native junixsocket not found: " + resourcePath + libName);
        }

        File nativesDir = new File(System.getProperty("user.dir"), "natives");
        // The result of mkdirs is ignored, so a failed creation surfaces as an IOException from
        // FileOutputStream below.
        if (!nativesDir.exists()) nativesDir.mkdirs();
        File libFile = new File(nativesDir, libName);

        // Both streams close when the block ends, and an existing file with the same name is
        // overwritten.
        try (in; FileOutputStream out = new FileOutputStream(libFile)) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }

        // Tell junixsocket to load the extracted library instead of searching for one
        System.setProperty("org.newsclub.net.unix.library.override", libFile.getAbsolutePath());

        logger.warn("junixsocket natives have been extracted into {}", libFile.getAbsolutePath());
    }

    private static String getPlatformFolder(String os, String arch) {
        // Linux architectures other than aarch64 and loongarch fall through to amd64, so os.arch
        // "x86" or "arm" also gets amd64-Linux-clang.
        if (os.contains("linux")) {
            if (arch.contains("aarch64")) return "aarch64-Linux-clang";
            if (arch.contains("loongarch")) return "loongarch64-Linux-clang";
            return "amd64-Linux-clang";
        } else if (os.contains("mac") || os.contains("darwin")) {
            // An os.arch containing aarch64 selects the ARM folder, and any other Mac architecture
            // maps to x86_64.
            if (arch.contains("aarch64")) return "aarch64-MacOSX-clang";
            return "x86_64-MacOSX-clang";
        }
        return null;
    }
}
