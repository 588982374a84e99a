/*
 * Collects flashlight cone beams from the local player and nearby remote players, renders one
 * depth map per beam into a strip of tiles, and feeds matching per-beam uniforms to a lighting
 * shader. capture builds an immutable State, and predict can re-express its beams around a render
 * eye. render lazily creates the GL objects, draws scene and actor casters per beam, and stores
 * each beam's matrix in the static projections array. upload reads those matrices by index and
 * binds the strip, so it should follow render for the same State. observe resets the counters,
 * casterSelection adds to them and diagnostics reports them; retire frees the GL objects so the
 * next render recreates them.
 */
package com.melroro.pz3d;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoMovingObject;

final class Torch {
	/**
	 * LIMIT caps both the beam count and the number of tiles in the depth strip; SIZE is a tile's
	 * edge before ShadowQuality scaling, so the base strip is 768 * 6 = 4608 pixels wide.
	 */
	static final int LIMIT = 6, SIZE = 768;
	static final float NEAR = 0.035f;
	/**
	 * Source tags for Beam; observe counts REMOTE and HAND beams together as hand cones.
	 */
	static final int HAND = 0, VEHICLE = 1, LIGHTBAR = 2, REMOTE = 3;
	/**
	 * outer is the cosine of the cone's half-angle, which projection turns back into a field of
	 * view; vehicle and lampZone only matter in drawActors, and the shorter constructors set them
	 * to null and -1.
	 */
	record Beam(Vector3f origin, Vector3f direction, float range, float strength, float outer,
			Vector3f color, int source, VehicleMaterial vehicle, int lampZone) {
		Beam(Vector3f origin, Vector3f direction, float range, float strength, float outer,
				Vector3f color, int source) {
			this(origin, direction, range, strength, outer, color, source, null, -1);
		}
		Beam(Vector3f origin, Vector3f direction, float range, float strength, float outer,
				Vector3f color) {
			this(origin, direction, range, strength, outer, color, HAND);
		}
		Beam(Vector3f origin, Vector3f direction, float range, float strength, float outer) {
			this(origin, direction, range, strength, outer, new Vector3f(1f, 0.8235294f, 0.7058824f));
		}
	}
	/** Snapshot of captured beams and the owning player's position. */
	record State(List<Beam> beams, Vector3f owner) {}
	/**
	 * Filled by render at each beam's index and read by upload with the same index.
	 */
	private static final Matrix4f[] projections = new Matrix4f[LIMIT];
	private static int depth, framebuffer, coneSkinProgram, coneStaticProgram, coneVehicleProgram;
	private static int radialSkinProgram, radialStaticProgram, radialVehicleProgram, vao;
	private static int handCones, vehicleCones, lightbarCones;
	private static int casterVisits, casterSelected, casterTotal;
	/**
	 * Resets all six counters, then tallies the state's beams by source.
	 */
	static void observe(State state) {
		casterVisits = casterSelected = casterTotal = 0;
		handCones = vehicleCones = lightbarCones = 0;
		for (Beam beam : state.beams)
			switch (beam.source) {
			case VEHICLE -> vehicleCones++;
			case LIGHTBAR -> lightbarCones++;
			default -> handCones++;
			}
	}
	static void casterSelection(int visits, int selected, int total) {
		casterVisits += visits;
		casterSelected += selected;
		casterTotal += total;
	}
	static String diagnostics() {
		return " coneHand=" + handCones + " coneVehicle=" + vehicleCones
				+ " coneLightbar=" + lightbarCones + " coneCasterVisits=" + casterVisits
				+ " coneCasterSelected=" + casterSelected + " coneCasterTotal=" + casterTotal;
	}
	/** Captures active torch-cone light items of the player and of nearby remote players. */
	static State capture(IsoPlayer player, Controller input, Camera.View camera) {
		// The local player contributes at most 4 beams, because the loop breaks right after the
		// fourth add; remote beams can then fill up to LIMIT.
		var beams = new ArrayList<Beam>();
		for (InventoryItem item : player.getActiveLightItems(new ArrayList<>()))
			if (item.isTorchCone() && item.isEmittingLight() && item.getLightDistance() > 0) {
				// TorchInfo comes from a pool; the finally block returns it even if set or
				// direction throws.
				var info = IsoGameCharacter.TorchInfo.alloc();
				try {
					info.set(player, item);
					Vector3f direction = direction(Camera.thirdView(), info.angleX, info.angleY,
							camera.direction());
					beams.add(new Beam(itemOrigin(player, player, input, item, direction),
							direction, item.getLightDistance(), item.getLightStrength(),
							Math.max(0.05f, Math.min(0.98f, item.getTorchDot())),
							new Vector3f(info.r, info.g, info.b)));
				} finally {
					IsoGameCharacter.TorchInfo.release(info);
				}
				if (beams.size() == 4) break;
			}
		// Nearby remote players' flashlights are captured too so their cones cast shadows.
		for (IsoMovingObject object : player.getCell().getObjectList())
			if (object instanceof IsoPlayer remote && remote != player && !remote.isDead()
					&& remote.getCurrentSquare() != null
					&& Math.abs(remote.getZ() - player.getZ()) < 3
					&& Math.hypot(remote.getX() - player.getX(),
							remote.getY() - player.getY()) <= 64)
				for (InventoryItem item : remote.getActiveLightItems(new ArrayList<>())) {
					// Stops this remote player's items once LIMIT beams exist; the object loop
					// still visits other players, but each of them breaks at once.
					if (beams.size() >= LIMIT) break;
					if (!item.isTorchCone() || !item.isEmittingLight() || item.getLightDistance() <= 0)
						continue;
					var info = IsoGameCharacter.TorchInfo.alloc();
					try {
						info.set(remote, item);
						// Remote beams always use the captured angles, whatever the local camera
						// mode.
						Vector3f direction = direction(true, info.angleX, info.angleY,
								camera.direction());
						// Remote beams take range, strength and cosine from the TorchInfo rather
						// than from the item's own getters.
						beams.add(new Beam(itemOrigin(remote, player, input, item, direction),
								direction, info.dist, info.strength,
								Math.clamp(info.dot, 0.05f, 0.98f),
								new Vector3f(info.r, info.g, info.b), REMOTE));
					} finally {
						IsoGameCharacter.TorchInfo.release(info);
					}
				}
		// The owner position uses the same Z scaling as itemOrigin, so render can compare it with
		// actor positions.
		return new State(List.copyOf(beams),
				new Vector3f(player.getX(), player.getY(), player.getZ() * 2.44949f));
	}
	/**
	 * Third-person uses the captured angles as a horizontal vector, so (3, 4) becomes (0.6, 0.8,
	 * 0); otherwise it uses a normalized copy of the camera direction.
	 */
	static Vector3f direction(boolean thirdPerson, float capturedX, float capturedY, Vector3f fallback) {
		return new Vector3f(thirdPerson ? new Vector3f(capturedX, capturedY, 0)
				: new Vector3f(fallback)).normalize();
	}
	/** Moves a world-space beam and direction into the immediate-replay render branch. */
	static Beam predict(Beam beam, boolean immediateOrigin, Quaternionf aim, Vector3f origin,
			Vector3f eye) {
		// Remote beams stay in world space.
		if (beam.source == REMOTE) return beam;
		// The origin becomes relative to the given origin; both it and the direction are rotated
		// by aim unless immediateOrigin is set, and only the origin is then shifted to the eye.
		Vector3f localOrigin = new Vector3f(beam.origin).sub(origin);
		Vector3f localDirection = new Vector3f(beam.direction);
		if (!immediateOrigin) {
			aim.transform(localOrigin);
			aim.transform(localDirection);
		}
		return new Beam(localOrigin.add(eye), localDirection, beam.range, beam.strength,
				beam.outer, beam.color, beam.source, beam.vehicle, beam.lampZone);
	}
	/** Uses the rendered hand bone when available, otherwise a fixed offset from the eye or body. */
	static Vector3f itemOrigin(IsoPlayer wielder, IsoPlayer viewer, Controller input,
			InventoryItem item, Vector3f direction) {
		// A beam held in the secondary hand uses the left-hand bone and mirrors the side offset.
		boolean secondary = wielder.getSecondaryHandItem() == item;
		ModelInstance model = wielder.getModel();
		// The viewer uses the avatar's world matrix; other players get a model matrix built from
		// their position and rendered angle, or null when there is no animation player.
		Matrix4f world = wielder == viewer ? NativeAvatar.world()
				: model != null && model.animPlayer != null
						? ViewMath.model(wielder.getX(), wielder.getY(), wielder.getZ() * 2.44949f,
								model.animPlayer.getRenderedAngle()) : null;
		if (model != null && model.animPlayer != null && model.animPlayer.isReady()
				&& world != null && wielder.isHandItem(item)) {
			Vector3f hand = HitVolumes.bone(model.animPlayer, world,
					secondary ? "Bip01_L_Hand" : "Bip01_R_Hand");
			if (hand != null && hand.isFinite()) {
				if (wielder == viewer && !Camera.thirdView()) {
					// sub changes hand in place, so position and hand are the same vector and the
					// aim correction is applied to hand itself.
					Vector3f eye = Camera.eyes(input), position = hand.sub(eye);
					Camera.aimCorrection(input).transformPosition(position).add(eye);
				}
				// Moves the origin 0.12 units forward along the beam from the hand bone.
				return hand.fma(0.12f, direction);
			}
		}
		// First-person fallback without a usable bone: a fixed camera-relative offset.
		if (wielder == viewer && !Camera.thirdView())
			return Camera.offset(input, secondary ? -0.18f : 0.18f, 0.16f, -0.24f);
		// side is applied along (-direction.y, direction.x), a horizontal perpendicular: direction
		// (1, 0, 0) with side 0.18 shifts Y by +0.18 and X by 0, then the point moves 0.16
		// forward.
		float side = secondary ? -0.18f : 0.18f;
		return new Vector3f(wielder.getX() - direction.y * side, wielder.getY() + direction.x * side,
				(wielder == viewer ? input.eye() : wielder.getZ() * 2.44949f + 1.5f) - 0.24f)
				.fma(0.16f, direction);
	}
	/** Lightbar beams scale the near plane by their cone cosine. */
	static float near(Beam beam) { return beam.source == LIGHTBAR ? NEAR * beam.outer : NEAR; }
	/**
	 * The field of view is twice the half-angle, so outer 0.7071 gives about 1.57 radians; the
	 * aspect is 1 to fit a square tile. The up axis switches to Y when the beam is nearly
	 * vertical, so that lookAt never gets an up vector parallel to the view.
	 */
	static Matrix4f projection(Beam beam, Vector3f eye) {
		Vector3f direction = beam.direction;
		Vector3f up = Math.abs(direction.z) > 0.98f ? new Vector3f(0, 1, 0) : new Vector3f(0, 0, 1);
		return new Matrix4f().perspective((float) (2 * Math.acos(beam.outer)), 1, near(beam), beam.range)
				.lookAt(eye, new Vector3f(eye).add(direction), up);
	}
	/** Renders each beam's depth into its own tile of a depth-only strip. */
	static void render(WorldMirror.Scene scene, State state, int[] texturePixels,
			List<WorldProps.Prop> props, int[] bodyPixels, List<ActorShadows.Actor> actors) throws Exception {
		render(scene, state, texturePixels, props, bodyPixels, actors, List.of());
	}
	static void render(WorldMirror.Scene scene, State state, int[] texturePixels,
			List<WorldProps.Prop> props, int[] bodyPixels, List<ActorShadows.Actor> actors,
			List<RadialLights.Source> radialSources) throws Exception {
		// Nothing is bound or drawn when there are neither cone beams nor radial sources.
		if (state.beams.isEmpty() && radialSources.isEmpty()) return;
		// The try-with-resources closes the ShadowState on exit, including when drawing throws.
		try (ShadowState ignored = new ShadowState()) {
			ShadowMap.prepare(scene);
			// A zero framebuffer means the resources are not created yet, either on the first call
			// or after retire.
			if (framebuffer == 0) {
				// The strip is LIMIT tiles wide; cone tiles only use the row at y 0, one tile
				// high, while the texture is 1536 base pixels tall.
				int width = ShadowQuality.pixels(SIZE * LIMIT);
				int height = ShadowQuality.pixels(1536);
				depth = ShadowState.depthTexture(width, height);
				framebuffer = ShadowState.framebuffer(depth);
				// Cone programs are built with the extra true argument and radial programs without
				// it, and drawActors picks between the two sets by its radial flag.
				coneSkinProgram = ShadowMap.program("skin.vert", "shadow_model.frag", true);
				coneStaticProgram = ShadowMap.program("static.vert", "shadow_model.frag", true);
				radialSkinProgram = ShadowMap.program("skin.vert", "shadow_model.frag");
				radialStaticProgram = ShadowMap.program("static.vert", "shadow_model.frag");
				coneVehicleProgram = ShadowMap.program("vehicle_shadow_static.vert",
						"shadow_model.frag", true);
				radialVehicleProgram = ShadowMap.program("vehicle_shadow_static.vert",
						"shadow_model.frag");
				vao = GL30.glGenVertexArrays();
			}
			GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
			ShadowState.depthOnly();
			GL11.glEnable(GL11.GL_SCISSOR_TEST);
			// Beam i draws into the tile starting at x = tile * i, and the scissor keeps the depth
			// clear inside that tile, so earlier tiles survive.
			for (int beamIndex = 0; beamIndex < state.beams.size(); beamIndex++) {
				Beam beam = state.beams.get(beamIndex);
				// Positions are made relative to the scene origin, matching what upload sends to
				// the shader.
				Vector3f light = new Vector3f(beam.origin).sub(scene.ox(), scene.oy(), scene.oz());
				Matrix4f matrix = projection(beam, light);
				projections[beamIndex] = matrix;
				int tile = ShadowQuality.pixels(SIZE);
				GL11.glViewport(tile * beamIndex, 0, tile, tile);
				GL11.glScissor(tile * beamIndex, 0, tile, tile);
				GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
				ShadowMap.draw(scene, matrix, texturePixels, props, bodyPixels, light, beam.range,
						true, false);
				// Actors near this point are skipped in drawActors, so a wielder does not shadow
				// their own beam; for remote beams the point is 1.25 units below the beam origin.
				Vector3f ignoredVehicle = beam.source == REMOTE
						? new Vector3f(beam.origin.x, beam.origin.y, beam.origin.z - 1.25f)
						: state.owner;
				drawActors(scene, actors, matrix, light, beam.range, ignoredVehicle,
						beam.direction, beam.outer, false, beam);
			}
			RadialLights.render(scene, radialSources, texturePixels, props, bodyPixels, actors);
		}
	}
	/** Writes player-skinned and static-prop shadow casters from the captured torch origin. */
	static void drawActors(WorldMirror.Scene scene, List<ActorShadows.Actor> actors,
			Matrix4f matrix, Vector3f light, float range, Vector3f vehicle, Vector3f direction,
			float outer, boolean radial) {
		drawActors(scene, actors, matrix, light, range, vehicle, direction, outer, radial, null);
	}
	static void drawActors(WorldMirror.Scene scene, List<ActorShadows.Actor> actors,
			Matrix4f matrix, Vector3f light, float range, Vector3f vehicle, Vector3f direction,
			float outer, boolean radial, Beam beam) {
		GL30.glBindVertexArray(vao);
		for (ActorShadows.Actor actor : actors) {
			// Skips an actor within 0.5 units (squared distance under 0.25) of the ignored point,
			// unless it has a vehicle part.
			if (new Vector3f(actor.position()).add(scene.ox(), scene.oy(), scene.oz())
					.distanceSquared(vehicle) < 0.25f && actor.parts().stream()
							.noneMatch(part -> part.vehicle() != null)) continue;
			Vector3f toActor = new Vector3f(actor.position()).sub(light);
			float distance = toActor.length();
			// Culls actors beyond range + 2, or beyond 2 units and outside the cone with 0.2 of
			// cosine slack: outer 0.9 rejects dot products under 0.7. Radial callers pass a null
			// direction and only get the range test.
			if (distance > range + 2
					|| direction != null && distance > 2
							&& toActor.div(distance).dot(direction) < outer - 0.2f)
				continue;
			for (ActorShadows.Part part : actor.parts()) {
				var data = part.data();
				boolean skinned = !data.model.isStatic;
				// Parts without a vertex buffer are skipped, and so are skinned parts without a
				// matrix palette.
				if (data.model.mesh.vb == null || skinned && data.matrixPalette == null) continue;
				boolean vehicleModel = !skinned && part.vehicle() != null
						&& VehicleVertexLayout.txt(data.model.mesh.vb);
				// Chooses among the six programs by radial flag, then skinned, vehicle layout or
				// plain static mesh.
				int program = radial ? skinned ? radialSkinProgram
						: vehicleModel ? radialVehicleProgram : radialStaticProgram
						: skinned ? coneSkinProgram
						: vehicleModel ? coneVehicleProgram : coneStaticProgram;
				GL20.glUseProgram(program);
				GL20.glUniform1i(GL20.glGetUniformLocation(program, "radialDepth"), radial ? 1 : 0);
				GL20.glUniform3f(GL20.glGetUniformLocation(program, "lightOrigin"), light.x,
						light.y, light.z);
				GL20.glUniform1f(GL20.glGetUniformLocation(program, "lightRange"), range);
				ShadowMap.uniform(program, "viewProjection", matrix);
				ShadowMap.uniform(program, "world", part.world());
				if (skinned) {
					FloatBuffer palette = data.matrixPalette;
					// Palettes longer than 60 matrices of 16 floats (960 floats) are not drawn.
					if (palette.remaining() > 60 * 16) continue;
					GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "MatrixPalette"),
							true, palette);
				} else ShadowMap.uniform(program, "attachment",
						new Matrix4f(data.xfrm).transpose());
				GL20.glUniform1i(GL20.glGetUniformLocation(program, "tex"), 0);
				// Opaque vehicle parts with a shadow mask bind the mask instead of their texture,
				// and the vehicleMask uniform tells the shader.
				GL11.glBindTexture(GL11.GL_TEXTURE_2D,
						part.opaque() && part.vehicle() != null && part.vehicle().shadowMask() != 0
								? part.vehicle().shadowMask() : part.texture());
				GL20.glUniform1i(GL20.glGetUniformLocation(program, "vehicleMask"),
						part.opaque() && part.vehicle() != null && part.vehicle().shadowMask() != 0
								? 1 : 0);
				// Only when the beam's vehicle is this part's vehicle: lamp zone 23 gives 191/255,
				// zone 24 gives 64/255, and every other case, including radial draws with a null
				// beam, gives -2.
				float ownLamp = beam != null && beam.vehicle == part.vehicle()
						? beam.lampZone == 23 ? 191f / 255f
								: beam.lampZone == 24 ? 64f / 255f : -2f : -2f;
				GL20.glUniform3f(GL20.glGetUniformLocation(program, "ownLampColor"),
						ownLamp, ownLamp, ownLamp);
				GL20.glUniform1i(GL20.glGetUniformLocation(program, "opaque"),
						part.opaque() ? 1 : 0);
				// Vertex attributes 0 to 7 are disabled before the draw call.
				for (int attribute = 0; attribute < 8; attribute++)
					GL20.glDisableVertexAttribArray(attribute);
				data.model.mesh.vb.Draw(null);
			}
		}
	}
	/** Exact resized depth-buffer size owned by this feature. */
	static long depthBytes() {
		// Four bytes per texel over the scaled strip dimensions, or 0 when no depth texture
		// exists.
		return (depth == 0 ? 0 : 4L * ShadowQuality.pixels(SIZE * LIMIT)
				* ShadowQuality.pixels(1536));
	}
	/** Releases GL resources and clears the cached beam projections. */
	static void retire() {
		// The cached matrices are cleared so upload sends none until the next render.
		Arrays.fill(projections, null);
		if (depth != 0) GL11.glDeleteTextures(depth);
		if (framebuffer != 0) GL30.glDeleteFramebuffers(framebuffer);
		for (int handle : new int[] { coneSkinProgram, coneStaticProgram, coneVehicleProgram,
				radialSkinProgram, radialStaticProgram, radialVehicleProgram })
			if (handle != 0) GL20.glDeleteProgram(handle);
		if (vao != 0) GL30.glDeleteVertexArrays(vao);
		// Zeroed handles make the next render rebuild everything through the framebuffer == 0
		// check.
		vao = radialVehicleProgram = radialStaticProgram = radialSkinProgram = 0;
		coneVehicleProgram = coneStaticProgram = coneSkinProgram = framebuffer = depth = 0;
	}
	/** Uploads the torch uniforms and binds the depth strip to texture unit 5. */
	static void upload(int program, State state, WorldMirror.Scene scene) {
		ShadowQuality.upload(program);
		GL20.glUniform1i(GL20.glGetUniformLocation(program, "torchCount"), state.beams.size());
		boolean linearColors = ScenarioRendering.preparedLightColors();
		GL20.glUniform1i(GL20.glGetUniformLocation(program, "torchColorLinear"),
				linearColors ? 1 : 0);
		// Unit 5 matches the texture binding at the end of this method.
		GL20.glUniform1i(GL20.glGetUniformLocation(program, "torchDepth"), 5);
		GL20.glUniform2f(GL20.glGetUniformLocation(program, "torchFacePixels"),
				ShadowQuality.pixels(SIZE), ShadowQuality.pixels(SIZE));
		for (int index = 0; index < state.beams.size(); index++) {
			Beam beam = state.beams.get(index);
			Vector3f light = new Vector3f(beam.origin)
					.sub(scene.ox(), scene.oy(), scene.oz());
			GL20.glUniform4f(GL20.glGetUniformLocation(program, "torchPosition[" + index + "]"),
					light.x, light.y, light.z, beam.range);
			GL20.glUniform4f(GL20.glGetUniformLocation(program, "torchDirection[" + index + "]"),
					beam.direction.x, beam.direction.y, beam.direction.z, beam.outer);
			GL20.glUniform1f(GL20.glGetUniformLocation(program, "torchPower[" + index + "]"),
					beam.strength);
			// The perspective depth term -2nf/(f - n): with near 0.035 and range 10 it is -0.7 /
			// 9.965, about -0.0702.
			GL20.glUniform1f(GL20.glGetUniformLocation(program, "torchDepthScale[" + index + "]"),
					-2 * near(beam) * beam.range / (beam.range - near(beam)));
			// Colors are converted to linear space only when prepared light colors are reported.
			GL20.glUniform3f(GL20.glGetUniformLocation(program, "torchColor[" + index + "]"),
					linearColors ? WorldAtmosphere.linear(beam.color.x) : beam.color.x,
					linearColors ? WorldAtmosphere.linear(beam.color.y) : beam.color.y,
					linearColors ? WorldAtmosphere.linear(beam.color.z) : beam.color.z);
			// Matrices are sent only for indices that render has filled.
			if (projections[index] != null)
				ShadowMap.uniform(program, "torchProjection[" + index + "]", projections[index]);
		}
		GL13.glActiveTexture(GL13.GL_TEXTURE5);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
		// Unit 0 is made active again, so later binds in the caller do not land on the depth unit.
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
	}
	private Torch() {}
}
