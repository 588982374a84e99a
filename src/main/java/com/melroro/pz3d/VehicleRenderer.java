/*
 * Turns the visible vehicles into per-frame Draw snapshots and renders them with three shader
 * programs, one each for static, skinned and text-layout meshes. Each frame, capture builds the
 * Draws and prepare resolves their material and texture ids. update then applies motion smoothing
 * and sets the world matrices that draw, glass, outline, shadows and lights read. The static state
 * is shared by every call: program handles and one vertex array from initialize, the motions map
 * keyed by pose-key identity, its generation counter, and the outlining flag.
 */
package com.melroro.pz3d;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import zombie.core.skinnedmodel.ModelManager;
import zombie.core.skinnedmodel.animation.AnimationMultiTrack;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.animation.AnimationTrack;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.skinnedmodel.model.ModelInstanceRenderData;
import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.skinnedmodel.model.VehicleModelInstance;
import zombie.core.skinnedmodel.model.VehicleSubModelInstance;
import zombie.core.textures.Texture;
import zombie.scripting.objects.VehicleScript;
import zombie.vehicles.BaseVehicle;
import zombie.vehicles.VehiclePart;

final class VehicleRenderer {
	/**
	 * Stays zero until initialize runs, and initialize uses that zero to decide whether to build
	 * the programs and vertex array.
	 */
	private static int programStatic;
	private static int programSkinned;
	private static int programTextured;
	private static int vertexArray;
	/**
	 * True only while outline runs, so drawPass uploads targetMask 1 during the outline draw and 0
	 * at all other times.
	 */
	private static boolean outlining;

	/**
	 * Draws one vehicle in pass 0 with the mask flag set; the finally block clears the flag even
	 * if drawing throws, so later passes never inherit the mask.
	 */
	static void outline(Draw vehicle, Matrix4f view, float x, float y, float z, boolean point) {
		outlining = true;
		try {
			drawPass(List.of(vehicle), view, x, y, z, point, 0);
		} finally {
			outlining = false;
		}
	}

	/** Per-vehicle motion smoothing, keyed by the identity of each pose key. */
	private static final IdentityHashMap<Object, VehicleMotion> motions = new IdentityHashMap<>();
	/**
	 * Last vehicle generation passed to update; any change drops all stored motion state.
	 */
	private static long generation;

	static void clear() {
		motions.clear();
		generation = 0L;
	}

	/** One model in one vehicle; shares the immutable buffers and owns only pose data. */
	static final class Part {
		final PoseData data;
		final Matrix4f local;
		final Matrix4f enclosureLocal;
		/**
		 * Null when the part is not an enclosure or when VehicleClipPose.palette threw; the
		 * exception text then goes to enclosureError, which is otherwise empty.
		 */
		final Matrix4f[] enclosurePalette;
		final String enclosureError;
		final boolean enclosure;
		final Matrix4f world = new Matrix4f();
		final Texture texture;
		final int seat;
		final int windowZone;
		final boolean material;
		final boolean random;
		final boolean multi;
		final float r;
		final float g;
		final float b;
		/**
		 * Zero until Draw.prepare resolves a texture; drawPass and shadows skip parts that still
		 * hold zero.
		 */
		int textureId;
		/**
		 * Set by prepare for static meshes; when true, drawPass uses programTextured instead of
		 * programStatic.
		 */
		boolean txtLayout;

		/**
		 * Takes pose data from PoseData.acquire and raises the model's renderRefCount;
		 * Draw.release balances both through derefModelInstance and data.release.
		 */
		Part(ModelInstance model, Matrix4f transform, boolean material, boolean enclosure) {
			data = PoseData.acquire();
			data.model = model.model;
			data.initModel(model, null);
			model.renderRefCount++;
			// The mesh's authored origin is appended only when meshFrame finds no track that
			// writes a skeletal pose.
			local = modelTransform(transform, model.model.mesh, meshFrame(model.model.isStatic, model.animPlayer));
			// When capture is on, any model that is not a submodel counts as an enclosure; a
			// submodel counts only if its vehicle part has a door or a window.
			this.enclosure = enclosure
				&& (!(model instanceof VehicleSubModelInstance sub)
					|| sub.modelInfo != null
					&& sub.modelInfo.part != null
					&& (sub.modelInfo.part.getDoor() != null
					|| sub.modelInfo.part.getWindow() != null));
			// A separate copy, because Draw later multiplies enclosureLocal in place by the
			// enclosure axes while local must stay as it is for the world matrices.
			enclosureLocal = this.enclosure ? new Matrix4f(local) : null;
			Matrix4f[] palette = null;
			String error = "";
			if (this.enclosure)
				try {
					palette = VehicleClipPose.palette(model);
				} catch (Exception exception) {
					error = exception.toString();
				}
			enclosurePalette = palette;
			enclosureError = error;
			data.xfrm.identity();
			texture = model.tex != null ? model.tex : model.model.tex;
			this.material = material;
			seat = seatIndex(model);
			var window = model instanceof VehicleSubModelInstance sub
				&& sub.modelInfo != null ? sub.modelInfo.part : null;
			windowZone = window != null && window.getWindow() != null ? windowZone(window.getId()) : -1;
			var effect = model.model.effect == null ? "" : model.model.effect.getName();
			// With no effect the name is empty, so random is true and multi is false.
			random = !effect.contains("norandom");
			multi = effect.contains("multiuv");
			r = model.tintR;
			g = model.tintG;
			b = model.tintB;
		}
	}

	/** Maps script window IDs to cabin zone indices, or -1 for anything else. */
	static int windowZone(String id) {
		// Middle windows share the rear zones: "WindowMiddleLeft" and "WindowRearLeft" both map to
		// 9.
		return switch (id) {
			case "WindowFrontRight" -> 6;
			case "WindowRearRight", "WindowMiddleRight" -> 7;
			case "WindowFrontLeft" -> 8;
			case "WindowRearLeft", "WindowMiddleLeft" -> 9;
			case "Windshield" -> 10;
			case "WindshieldRear" -> 11;
			default -> -1;
		};
	}
	/** Returns the seat number of a seat part, or -1 for bodywork and cargo. */
	static int seatIndex(ModelInstance model) {
		if (model instanceof VehicleSubModelInstance sub && sub.modelInfo != null) {
			VehiclePart part = sub.modelInfo.part;
			if (part != null && part.isSeat()) return part.getContainerSeatNumber();
		}
		return -1;
	}
	/** True only when no resident track can write a local skeletal pose for the mesh. */
	static boolean meshFrame(boolean isStatic, AnimationPlayer player) {
		if (isStatic || player == null) return true;
		AnimationMultiTrack tracks = player.getMultiTrack();
		for (int index = 0; index < tracks.getTrackCount(); index++) {
			AnimationTrack track = tracks.getTrackAt(index);
			// One track is enough to return false, and it needs both a positive blend weight and a
			// positive weight on bone 0; a track with blend 0.5 and bone-0 weight 0 does not
			// count.
			if (track.getBlendWeight() > 0.0F && track.getBoneWeight(0) > 0.0F) return false;
		}
		return true;
	}
	/** Appends a statically playing mesh's authored origin; animated bones already include it. */
	static Matrix4f modelTransform(Matrix4f parent, ModelMesh mesh, boolean animated) {
		// Works on a copy, so the parent matrix passed in is never changed.
		Matrix4f transform = new Matrix4f(parent);
		if (animated) ModelInstanceRenderData.postMultiplyMeshTransform(transform, mesh);
		return transform;
	}

	/** Prepared renderable vehicle whose resources are released together. */
	static final class Draw {
		final VehicleMotion.Pose pose;
		final long sourceAt;
		final VehicleMaterial material;
		final ArrayList<Part> parts = new ArrayList<>();
		final ArrayList<Torch.Beam> beams = new ArrayList<>();
		final Matrix4f delta = new Matrix4f();
		final boolean occupied;
		final boolean enclosureCapture;
		final int openWindows;
		/**
		 * Bounding-sphere radius is half the extents' diagonal plus 2; extents (2, 1.5, 4) give
		 * sqrt(22.25) ≈ 4.72, so the radius is about 4.36.
		 */
		final float radius;
		/**
		 * Stays false until prepare succeeds; isVisible and shadows skip a Draw that is not ready.
		 */
		boolean ready;
		int enclosureIndex = -1;
		/**
		 * Cleared when an installed seat's model was not collected, for example because it was
		 * still loading.
		 */
		boolean seatsReady = true;

		Draw(BaseVehicle vehicle, boolean occupied, long now) {
			this.occupied = occupied;
			pose = Vehicles.pose(vehicle, now);
			sourceAt = NativeStateTelemetry.vehicle(vehicle);
			radius = vehicle.getScript().getExtents().length() * 0.5F + 2.0F;
			var visual = (VehicleModelInstance) vehicle.getSprite().modelSlot.model;
			enclosureCapture = VehicleClipping.capture();
			int open = 0;
			// Bit i is set when window i of windowPartIds is open, destroyed or has no installed
			// item; indices 1 and 3 fall back to the middle windows. An open windshield (4) plus a
			// destroyed front-left window (2) give 20.
			if (enclosureCapture)
				for (int windowIndex = 0; windowIndex < windowPartIds.length; windowIndex++) {
					VehiclePart window = vehicle.getPartById(windowPartIds[windowIndex]);
					if (window == null && windowIndex == 1) window = vehicle.getPartById("WindowMiddleRight");
					if (window == null && windowIndex == 3) window = vehicle.getPartById("WindowMiddleLeft");
					if (window != null && window.getWindow() != null &&
						(window.getWindow().isOpen() || window.getWindow().isDestroyed() ||
							window.getInventoryItem() == null)) open |= 1 << windowIndex;
				}
			openWindows = open;
			// Swaps the Y and Z rows, rotates by the pose rotation, inverts, then multiplies by
			// VehicleMotion.axes; each enclosure part's enclosureLocal is premultiplied by this
			// matrix after collection.
			var enclosureAxes = enclosureCapture
				? new Matrix4f().m11(0.0F).m12(1.0F).m21(1.0F).m22(0.0F)
					.rotate(pose.rotation()).invert().mul(VehicleMotion.axes())
				: null;
			material = new VehicleMaterial(visual);
			// Every collected Part holds a model reference, so a failure releases them all before
			// rethrowing.
			try {
				collectParts(visual, vehicle.renderTransform, 0);
				collectLights(vehicle);
				if (enclosureAxes != null)
					for (Part part : parts)
						if (part.enclosure) enclosureAxes.mul(part.enclosureLocal, part.enclosureLocal);
				// Checks each installed seat against the collected parts by model-instance
				// identity.
				for (BaseVehicle.ModelInfo info : vehicle.models)
					if (info.part != null && info.part.isSeat() && vehicle.isSeatInstalled(info.part.getContainerSeatNumber())
						&& parts.stream().noneMatch(part -> part.data.modelInstance == info.modelInstance)) {
						seatsReady = false;
						break;
					}
			} catch (Throwable failure) {
				release();
				throw failure;
			}
		}

		/** Orders recursive submodels without allowing cyclic assets to exhaust the stack. */
		private void collectParts(ModelInstance model, Matrix4f transform, int depth) {
			// The depth limit allows at most 17 nested levels; a model that is not ready is
			// skipped together with its whole subtree.
			if (depth > 16 || model.model == null || !model.model.isReady()
				|| model.model.mesh == null || !model.model.mesh.isReady()
				|| model.animPlayer != null && !model.animPlayer.isReady()) return;
			parts.add(new Part(model, transform,
				model.model.effect != null && model.model.effect.isVehicleShader(), enclosureCapture));
			for (ModelInstance child : model.sub)
				if (child instanceof VehicleSubModelInstance sub && sub.modelInfo != null)
					collectParts(child, sub.modelInfo.renderTransform, depth + 1);
		}

		/** Collects headlight, brake-light and lightbar beams while the battery holds charge. */
		private void collectLights(BaseVehicle vehicle) {
			// No charge means no beams at all, lightbar included.
			if (vehicle.getBatteryCharge() <= 0.0F) return;
			var chassis = VehicleMotion.chassis(pose);
			var extents = vehicle.getScript().getExtents();
			for (int index = 0; index < vehicle.getLightCount(); index++) {
				VehiclePart part = vehicle.getLightByIndex(index);
				var light = part.getLight();
				boolean rear = part.getId().contains("Rear");
				// An inactive light is still kept when it is a rear light and the stoplights are
				// on.
				if (light == null
					|| part.getInventoryItem() == null
					|| !light.active && (!rear || !vehicle.getStoplightsOn())) continue;
				Vector3f offset = VehicleLampLayout.position(vehicle.getScript(), part.getId());
				if (offset == null) {
					// Without a layout position, the lamp sits at height 0.55 and is pushed out to
					// at least half the vehicle length plus 0.06. With extents.z 4 and offset 1.5,
					// a rear lamp gets z = -max(1.5, 2.06) = -2.06.
					offset = new Vector3f(light.offset.x, 0.55F, light.offset.y);
					offset.z = (rear ? -1 : 1) * Math.max(Math.abs(offset.z), extents.z * 0.5F + 0.06F);
				}
				var origin = chassis.transformPosition(offset);
				// The beam tilts slightly downward and points backward for rear lamps.
				var direction = chassis.transformDirection(new Vector3f(0.0F, -0.025F, rear ? -1 : 1)).normalize();
				beams.add(new Torch.Beam(
					origin,
					direction,
					Math.max(1.0F, light.dist),
					VehicleLampLayout.power(light.intensity, rear, light.active, vehicle.getStoplightsOn()),
					Math.clamp(light.dot, 0.05F, 0.98F),
					new Vector3f(light.r, light.g, light.b),
					1));
			}
			int sirenColor = vehicle.getLightbarLightsModeObject().getLightTexIndex();
			// Light-texture index 0 means no siren color, so no lightbar beams are made.
			if (!vehicle.hasLightbar() || !vehicle.getLightbarLightsModeObject().isEnable() || sirenColor == 0) return;
			var color = lightbarColor(vehicle.getScript(), sirenColor);
			var offset = VehicleLampLayout.position(vehicle.getScript(), "Lightbar" + sirenColor);
			if (offset == null) offset = new Vector3f(sirenColor == 1 ? 0.4F : -0.4F,
				extents.y * 0.5F + 0.12F, 0.0F);
			var origin = chassis.transformPosition(offset);
			// Two side-facing beams are added, left and right of the lightbar; index 1 uses lamp
			// zone 24 and any other index uses 23.
			for (int side : new int[]{-1, 1}) {
				beams.add(new Torch.Beam(
					new Vector3f(origin),
					chassis.transformDirection(new Vector3f(side, 0.0F, 0.0F)).normalize(),
					8.0F,
					0.8F,
					0.05F,
					new Vector3f(color),
					2,
					material,
					sirenColor == 1 ? 24 : 23));
			}
		}

		/**
		 * Must run before drawing: ready is set from material.prepare. Material parts take the
		 * shared material texture; other parts take their own texture only when it is ready and
		 * not destroyed.
		 */
		void prepare() {
			ready = material.prepare();
			for (Part part : parts) {
				if (part.data.model.isStatic && part.data.model.mesh.vb != null)
					part.txtLayout = VehicleVertexLayout.txt(part.data.model.mesh.vb);
				if (part.material) part.textureId = material.texture();
				else if (part.texture != null && part.texture.isReady() && !part.texture.isDestroyed())
					part.textureId = part.texture.getID();
			}
		}

		/**
		 * Clearing the list means a second call releases nothing twice.
		 */
		void release() {
			for (Part part : parts) {
				ModelManager.instance.derefModelInstance(part.data.modelInstance);
				part.data.release();
			}
			parts.clear();
		}
	}

	/** Lightbar color for one side, falling back to blue and red without script colors. */
	static Vector3f lightbarColor(VehicleScript script, int side) {
		// Side 1 uses the left siren color and any other side uses the right one; the fallback is
		// blue for side 1 and red otherwise.
		if (script.leftSirenCol == null || script.rightSirenCol == null)
			return side == 1 ? new Vector3f(0.0F, 0.0F, 1.0F) : new Vector3f(1.0F, 0.0F, 0.0F);
		var color = side == 1 ? script.leftSirenCol : script.rightSirenCol;
		return new Vector3f(color.r, color.g, color.b);
	}

	/** Captures drawable vehicles for the current frame, releasing all of them on failure. */
	static List<Draw> capture() {
		var result = new ArrayList<Draw>();
		// One timestamp is shared by every Draw built in this capture.
		long now = System.nanoTime();
		try {
			for (BaseVehicle vehicle : Vehicles.visible())
				if (vehicle.getSprite() != null && vehicle.getSprite().modelSlot != null
					&& vehicle.getSprite().modelSlot.model instanceof VehicleModelInstance) result.add(new Draw(
						vehicle,
						Vehicles.rider() != null && Vehicles.rider().pose().key() == vehicle,
						now));
			// The returned list is unmodifiable.
			return List.copyOf(result);
		} catch (Throwable failure) {
			// Only fully built Draws are released here; a Draw whose constructor failed has
			// already released its own parts.
			for (Draw vehicle : result) vehicle.release();
			throw failure;
		}
	}

	static int[] initialize() throws Exception {
		// Programs and the vertex array are created once. Every call then passes each program
		// through LightingExperiment.material and stores the handle it returns.
		if (programStatic == 0) {
			programStatic = Renderer.program("vehicle.vert", "vehicle.frag");
			programSkinned = Renderer.program("vehicle_skin.vert", "vehicle.frag");
			programTextured = Renderer.program("vehicle_txt.vert", "vehicle.frag");
			vertexArray = GL30.glGenVertexArrays();
		}
		programStatic = LightingExperiment.material(programStatic, "vehicle.vert", "vehicle.frag");
		programSkinned = LightingExperiment.material(programSkinned, "vehicle_skin.vert", "vehicle.frag");
		programTextured = LightingExperiment.material(programTextured, "vehicle_txt.vert", "vehicle.frag");
		// The order is fixed: static, skinned, textured.
		return new int[]{programStatic,
			programSkinned,
			programTextured};
	}

	/**
	 * The array order sets the bit positions in Draw.openWindows.
	 */
	private static final String[] windowPartIds =
		{"WindowFrontRight",
			"WindowRearRight",
			"WindowFrontLeft",
			"WindowRearLeft",
			"Windshield",
			"WindshieldRear"};

	/** Updates motion deltas and part world matrices; returns the occupied vehicle's delta. */
	static Matrix4f update(List<Draw> vehicles, WorldMirror.Scene world, long now, long vehicleGeneration) {
		if (generation != vehicleGeneration) {
			motions.clear();
			generation = vehicleGeneration;
		}
		// Records which pose keys appear this frame, so motion state for vanished vehicles can be
		// removed after the loop.
		var active = new IdentityHashMap<>();
		Matrix4f rider = new Matrix4f();
		for (Draw vehicle : vehicles) {
			active.put(vehicle.pose.key(), true);
			VehicleMotion motion = motions.computeIfAbsent(vehicle.pose.key(), ignored -> new VehicleMotion());
			vehicle.delta.set(motion.update(vehicle.pose, now));
			// Subtracts the world origin, applies the smoothing delta, translates to the pose
			// position and then applies the axes; each part's world is this root times its local.
			var root = new Matrix4f()
				.translation(-world.ox(), -world.oy(), -world.oz())
				.mul(vehicle.delta)
				.translate(vehicle.pose.position())
				.mul(VehicleMotion.axes());
			for (Part part : vehicle.parts) part.world.set(root).mul(part.local);
			// Stays identity when no vehicle is occupied; if several are, the last one wins.
			if (vehicle.occupied) rider.set(vehicle.delta);
		}
		motions.keySet().removeIf(key -> !active.containsKey(key));
		return rider;
	}

	static void draw(List<Draw> vehicles, Matrix4f view, float x, float y, float z, boolean point) {
		drawPass(vehicles, view, x, y, z, point, 0);
	}

	/** Blends vehicle-material parts back to front, back faces before front faces. */
	static void glass(List<Draw> vehicles, Matrix4f view, float x, float y, float z, boolean point) {
		var ordered = new ArrayList<>(vehicles);
		var eye = new Vector3f(x, y, z);
		// The key is the negated squared distance of the first part, so the farthest vehicle draws
		// first. Vehicles with no parts get 0 and sort after the rest.
		ordered.sort(Comparator.comparingDouble(vehicle -> vehicle.parts.isEmpty() ? 0.0F
			: -vehicle.parts.getFirst().world.getTranslation(new Vector3f()).distanceSquared(eye)));
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		// Depth writes are off so nearer glass does not hide farther glass drawn later.
		GL11.glDepthMask(false);
		GL11.glEnable(GL11.GL_CULL_FACE);
		for (Draw vehicle : ordered) {
			// Front-face culling draws the back faces first, then the front faces blend over them.
			GL11.glCullFace(GL11.GL_FRONT);
			drawPass(List.of(vehicle), view, x, y, z, point, 1);
			GL11.glCullFace(GL11.GL_BACK);
			drawPass(List.of(vehicle), view, x, y, z, point, 1);
		}
		// Culling, depth writes and blending are left off, on and off afterward, whatever they
		// were before.
		GL11.glDisable(GL11.GL_CULL_FACE);
		GL11.glDepthMask(true);
		GL11.glDisable(GL11.GL_BLEND);
	}

	/** Binds the lamp actor shadows and stream ages for a vehicle program. */
	static void bindLighting(int program) {
		LampActorShadows.bind(7);
		MacStreamAges.bind(program);
		// The sampler uniform is set to the texture unit that LampActorShadows was just bound to.
		GL20.glUniform1i(DrawUniforms.shared(program).at(DrawUniforms.Slot.LAMP_ACTOR_DEPTH), 7);
	}

	/** Pass 0 draws every part with culling off; pass 1 draws only vehicle-material parts. */
	private static void drawPass(List<Draw> vehicles, Matrix4f view, float x, float y, float z, boolean point, int pass) {
		GL30.glBindVertexArray(vertexArray);
		GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
		// Saves the culling state so the finally block can restore it after pass 0 turns culling
		// off.
		boolean culling = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		if (pass == 0) GL11.glDisable(GL11.GL_CULL_FACE);
		var frustum = new FrustumIntersection(view);
		// Starting at -1 makes the first drawn part bind its lighting; later parts rebind only
		// when the program changes.
		int program = -1;
		try {
			for (Draw vehicle : vehicles) {
				if (!isVisible(vehicle, frustum)) continue;
				for (Part part : vehicle.parts) {
					if (pass == 1 && !part.material) continue;
					PoseData pose = part.data;
					boolean skinned = !pose.model.isStatic;
					// Parts are skipped if they have no vertex buffer, no texture, or are skinned
					// but have no palette.
					if (pose.model.mesh.vb == null || part.textureId == 0 || skinned && pose.matrixPalette == null) continue;
					int activeProgram = skinned ? programSkinned : part.txtLayout ? programTextured : programStatic;
					GL20.glUseProgram(activeProgram);
					if (program != activeProgram) {
						bindLighting(activeProgram);
						program = activeProgram;
					}
					GL20.glUniform1i(GL20.glGetUniformLocation(activeProgram, "targetMask"), outlining ? 1 : 0);
					GL20.glUniform1i(GL20.glGetUniformLocation(activeProgram, "surfacePass"), pass);
					GL20.glUniform1i(GL20.glGetUniformLocation(activeProgram, "streamFadeEnabled"), vehicle.occupied ? 0 : 1);
					ShadowMap.uniform(activeProgram, "world", part.world);
					ShadowMap.uniform(activeProgram, "viewProjection", view);
					if (skinned) {
						FloatBuffer matrices = pose.matrixPalette;
						// 960 floats is 60 matrices of 16 floats; a larger palette is skipped.
						if (matrices.remaining() > 960) continue;
						GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(activeProgram, "MatrixPalette"), true, matrices);
					}
					GL20.glUniform1i(GL20.glGetUniformLocation(activeProgram, "vehicleMaterial"), part.material ? 1 : 0);
					vehicle.material.upload(activeProgram, part.random, part.multi, vehicle.occupied && !point);
					if (!part.material) {
						GL13.glActiveTexture(GL13.GL_TEXTURE0);
						GL11.glBindTexture(GL11.GL_TEXTURE_2D, part.textureId);
					}
					GL20.glUniform3f(GL20.glGetUniformLocation(activeProgram, "tint"), part.r, part.g, part.b);
					GL20.glUniform3f(GL20.glGetUniformLocation(activeProgram, "eye"), x, y, z);
					// Vertex attributes 0 to 7 are disabled before vb.Draw runs.
					for (int attribute = 0; attribute < 8; attribute++) GL20.glDisableVertexAttribArray(attribute);
					pose.model.mesh.vb.Draw(null);
				}
			}
		} finally {
			if (pass == 0 && culling) GL11.glEnable(GL11.GL_CULL_FACE);
			// After any pass, LampActorShadows is rebound to unit 14 and the stream fade texture
			// is rebound.
			LampActorShadows.bind(14);
			StreamFade.bindTexture();
		}
	}

	/** Vehicle bounds containment culls before any shader or vertex-buffer binding cost. */
	private static boolean isVisible(Draw vehicle, FrustumIntersection frustum) {
		// Until prepare has run, ready is false, so the vehicle is never drawn.
		if (!vehicle.ready || vehicle.parts.isEmpty()) return false;
		var translation = vehicle.parts.getFirst().world;
		float radius = vehicle.radius;
		// An occupied vehicle is always drawn. Otherwise the test uses a sphere of the vehicle
		// radius around the first part's translation, or a box of side twice the radius while
		// WorldWarp is active.
		return vehicle.occupied || (WorldWarp.active()
			? WorldWarp.visible(frustum,
				translation.m30() - radius, translation.m31() - radius, translation.m32() - radius,
				translation.m30() + radius, translation.m31() + radius, translation.m32() + radius,
				false)
			: frustum.testSphere(translation.m30(), translation.m31(), translation.m32(), radius));
	}

	/** Adds each ready vehicle's textured parts as one shadow-casting actor. */
	static void shadows(List<Draw> vehicles, List<ActorShadows.Actor> actors) {
		for (Draw vehicle : vehicles) {
			if (!vehicle.ready) continue;
			var parts = new ArrayList<ActorShadows.Part>();
			// Parts still without a texture id are left out, and a vehicle with none at all adds
			// no actor.
			for (Part part : vehicle.parts)
				if (part.textureId != 0)
					parts.add(new ActorShadows.Part(part.data, part.world, part.textureId, part.material, vehicle.material));
			if (!parts.isEmpty())
				actors.add(new ActorShadows.Actor(new Vector3f(
					parts.getFirst().world().m30(),
					parts.getFirst().world().m31(),
					parts.getFirst().world().m32()), parts));
		}
	}

	/** Adds the vehicle beams nearest the eye to the existing torch beams, up to six in total. */
	static Torch.State lights(List<Draw> vehicles, Torch.State state, Vector3f eye) {
		var beams = new ArrayList<>(state.beams());
		var light = new ArrayList<Torch.Beam>();
		// Beams were placed in chassis space at capture, so each one is moved by the vehicle's
		// smoothing delta first.
		for (Draw vehicle : vehicles)
			for (Torch.Beam beam : vehicle.beams)
				light.add(new Torch.Beam(
					vehicle.delta.transformPosition(new Vector3f(beam.origin())),
					vehicle.delta.transformDirection(new Vector3f(beam.direction())).normalize(),
					beam.range(),
					beam.strength(),
					beam.outer(),
					beam.color(),
					beam.source(),
					beam.vehicle(),
					beam.lampZone()));
		light.sort(Comparator.comparingDouble(beam -> beam.origin().distanceSquared(eye)));
		for (Torch.Beam beam : light) {
			// Existing torch beams are kept; the nearest vehicle beams are added until the
			// combined list holds six.
			if (beams.size() == 6) break;
			beams.add(beam);
		}
		return new Torch.State(List.copyOf(beams), state.owner());
	}

	private VehicleRenderer() {}
}
