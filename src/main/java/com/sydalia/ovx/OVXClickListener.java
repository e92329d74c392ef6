package com.sydalia.ovx;

/**
 * Interface with four no-argument callbacks: scale, move, pointer-up, double-click.
 */
public interface OVXClickListener {
	
		public void onScale();
		public void onMove();
		public void onPointerUp();
		public void onDoubleClick();

}
