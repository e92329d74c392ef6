/* Stand-in for the native stack's codec ids (the stack is not available): one bit per codec. */
package com.sydalia.tinyWRAP;

public enum tdav_codec_id_t {
	tdav_codec_id_pcmu(1);

	private final int swigValue;

	tdav_codec_id_t(int swigValue) {
		this.swigValue = swigValue;
	}

	public final int swigValue() {
		return swigValue;
	}
}
