/* Stand-in for the SIP/media stack's media types (the stack is not available). */
package com.sydalia.stack.media;

public enum NgnMediaType {
	Audio, AudioVideo, Chat, FileTransfer;

	public static boolean isChat(NgnMediaType type) {
		return type == Chat;
	}

	public static boolean isFileTransfer(NgnMediaType type) {
		return type == FileTransfer;
	}
}
