/* Stand-in for the SIP/media stack's device helpers (the stack is not available): the CPU features
   listed in /proc/cpuinfo. */
package com.sydalia.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class AndroidUtils {
	public static String getCpuFeatures() {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("Features") || line.startsWith("flags")) {
					return line.substring(line.indexOf(':') + 1).trim();
				}
			}
		} catch (IOException e) {
			// no /proc/cpuinfo: no features known
		}
		return "";
	}
}
