package com.veldalor.clientprobe;

public final class R {
	private R() {
	}
}
