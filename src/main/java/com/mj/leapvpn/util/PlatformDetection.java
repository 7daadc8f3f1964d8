/*
 * Identifies the running operating system and CPU architecture once, at construction, and reduces
 * them to a small set of fixed names that toString joins as os_arch, e.g. windows_amd64. The
 * constructor uses SystemUtils flags for the OS and a lookup table on os.arch for the
 * architecture. The setters let a caller override either result afterwards.
 */
package com.mj.leapvpn.util;

import org.apache.commons.lang3.SystemUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 平台系统信息以及系统类型
 *
 */
public class PlatformDetection {
    private String os;
    private String arch;
    public static String OS_WINDOWS = "windows";
    public static String OS_DARWIN = "darwin";
    public static String OS_LINUX = "linux";

    public static String ARCH_PPC = "ppc64";
    public static String ARCH_386 = "386";
    public static String ARCH_AMD_64 = "amd64";
    public static String ARCH_ARM = "arm";
    public static String ARCH_ARM_64 = "arm64";

    public PlatformDetection() {
        // Only Windows and macOS get their own names; Solaris, Linux and any other system all map
        // to linux.
        if (SystemUtils.IS_OS_WINDOWS) {
            os = OS_WINDOWS;
        } else if (SystemUtils.IS_OS_MAC_OSX) {
            os = OS_DARWIN;
        } else if (SystemUtils.IS_OS_SOLARIS) {
            os = OS_LINUX;
        } else if (SystemUtils.IS_OS_LINUX) {
            os = OS_LINUX;
        } else {
            os = OS_LINUX;
        }
        Map<String, String> archMap = new HashMap<>();

        archMap.put("x86", ARCH_386);
        archMap.put("i386", ARCH_386);
        archMap.put("i486", ARCH_386);
        archMap.put("i586", ARCH_386);
        archMap.put("i686", ARCH_386);
        archMap.put("arm", ARCH_ARM);
        archMap.put("aarch", ARCH_ARM);
        archMap.put("x86_64", ARCH_AMD_64);
        archMap.put("amd64", ARCH_AMD_64);
        archMap.put("arm64", ARCH_ARM_64);
        archMap.put("aarch64", ARCH_ARM_64);
        archMap.put("powerpc", ARCH_PPC);
        // Exact, case-sensitive match on the os.arch value, e.g. "aarch64" gives arm64 and "i686"
        // gives 386. Any unlisted value falls back to amd64 below.
        arch = archMap.get(SystemUtils.OS_ARCH);
        if (arch == null) {
            arch = ARCH_AMD_64;
        }
    }

    public String getOs() {
        return os;
    }

    public String getArch() {
        return arch;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public void setOs(String os) {
        this.os = os;
    }

    @Override
    public String toString() {
        // With os.arch "aarch64" on macOS this returns darwin_arm64.
        return os + "_" + arch;
    }
}
