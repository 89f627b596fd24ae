// Stand-in for Blaze3D's RenderPipeline: only its name, used to tell GUI draw calls apart.
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
	private final String location;

	public RenderPipeline(String location) {
		this.location = location;
	}

	@Override
	public String toString() {
		return location;
	}
}
