/*
 * Runs one interactive session for placing a model on a piece of furniture in the 3D view. open
 * checks the target, builds a Session and publishes it in the static session field. Pointer
 * samples go into a shared bounded queue through pointer(), and tick() drains them on each update.
 * Each update collects a finished preview from the single background executor, schedules the next
 * build at a limited rate and publishes a Render. advance swaps the drawn scene only after its
 * uploads finish. command, zoom and menu drive the editor UI, and upload, protectOpaque and
 * protectedGround feed shader uniforms.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL20;

import se.krka.kahlua.vm.KahluaTable;

import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteGrid;
import zombie.ui.SpeedControls;
import zombie.ui.UIManager;

/** Scene-side state and render hooks for placing a model in the 3D view. */
final class AuthorScene {
	/**
	 * Snapshot handed to drawing: the scene, the camera view, the edited model's bounds, the
	 * cutaway flag, the visible layers and the edited furniture key.
	 */
	record Render(WorldMirror.Scene scene, Camera.View view,
			Geometry.Box bounds, boolean cutaway, Layers layers, FurnitureSubsystem.Key key) {
		/**
		 * Uses the default layers and a null key, which protectOpaque and protectedGround treat as
		 * nothing to protect.
		 */
		Render(WorldMirror.Scene scene, Camera.View view, Geometry.Box bounds, boolean cutaway) {
			this(scene, view, bounds, cutaway, Layers.DEFAULT, null);
		}
	}
	/**
	 * One mouse sample; an unfocused sample makes input drop any drag and wait for a release
	 * again.
	 */
	record Pointer(float x, float y, boolean left, boolean shift, boolean focused) {}
	record Layers(boolean building, boolean furniture, boolean character) {
		/**
		 * Building and furniture are shown and the character is hidden.
		 */
		static final Layers DEFAULT = new Layers(true, true, false);
	}
	/**
	 * Inputs of one preview build; record equality lets schedule skip a request identical to the
	 * last one submitted.
	 */
	record Request(ModelCard.Placement placement, Layers layers) {}
	/**
	 * Keeps the request with its result, so publish uses the layers the scene was actually built
	 * with rather than the current toggles.
	 */
	record Built(Request request, WorldMirror.Scene scene, Geometry.Box bounds) {}

	/**
	 * Mutable state of one edit; update, input and command change it, and render is volatile so a
	 * thread calling advance sees the latest publish.
	 */
	static final class Session {
		final WorldMirror.Scene base;
		final FurnitureSubsystem.Key key;
		final ModelAsset asset;
		final String face;
		final ModelCard card;
		AuthorPause pause;
		boolean focusedUi;
		final AuthorView camera = new AuthorView();
		final ModelCard.Placement initial;
		final float homeX;
		final float homeY;
		final float homeZ;
		/**
		 * Placement the user asks for; built can lag behind it until a preview catches up.
		 */
		ModelCard.Placement requested;
		String tool = "move";
		boolean cutaway = true;
		/**
		 * Stays false until a sample with the button up arrives, so a press already held when the
		 * editor opens never starts a drag.
		 */
		boolean armed;
		boolean left;
		boolean cameraDrag;
		float lastX;
		float lastY;
		Layers layers = Layers.DEFAULT;
		/**
		 * Placement captured at press time; gizmo changes are applied to it as a whole, not added
		 * up across samples.
		 */
		ModelCard.Placement dragStart;
		boolean saving;
		volatile Render render;
		/**
		 * At most one build is tracked; submitted and nextBuild let schedule skip repeats and keep
		 * builds at least 33 ms apart.
		 */
		Future<Built> pending;
		Request submitted;
		Built built;
		/**
		 * displayed is drawn now, while staged is a newer scene whose transfer and shadows are
		 * still uploading through drain.
		 */
		private Render displayed;
		private Render staged;
		private ModelTexture.Transfer drain;
		long nextBuild;

		Session(WorldMirror.Scene base, FurnitureSubsystem.Key key, ModelAsset asset, ModelCard card, String face) {
			this.base = base;
			this.key = key;
			this.asset = asset;
			this.card = card;
			this.face = face;
			// Both start from this face's binding; the reset command restores initial.
			initial = requested = card.binding(face).placement();
			// Anchor relative to the base scene origin; limitCamera keeps the orbit center in a
			// box around it.
			homeX = key.x() - base.ox();
			homeY = key.y() - base.oy();
			homeZ = key.level() * 2.44949F + key.lift() - base.oz();
			Geometry.Box bounds = bounds(placement(initial));
			camera.center.set((bounds.x0() + bounds.x1()) / 2 - base.ox(),
					(bounds.y0() + bounds.y1()) / 2 - base.oy(), (bounds.z0() + bounds.z1()) / 2 - base.oz());
			// Largest extent times 2.5, clamped to 3..24: a 2-unit box gives 5, a 0.5-unit box
			// gives 1.25 and so 3.
			camera.distance = Math.clamp(Math.max(bounds.x1() - bounds.x0(),
					Math.max(bounds.y1() - bounds.y0(), bounds.z1() - bounds.z0())) * 2.5f, 3f, 24f);
			// Seeded with the base scene, so the first publish shows the unedited scene before any
			// preview exists.
			built = new Built(new Request(initial, layers), base, bounds);
			publish();
			// Must follow publish so advance has a displayed scene to compare against.
			displayed = render;
		}

		/**
		 * Called per frame: view and cutaway come from the newest render at once, but scene,
		 * bounds and layers stay on displayed until the staged scene has fully uploaded. A new
		 * stage starts only when none is in progress; a render that changes meanwhile is picked up
		 * on a later call after the commit.
		 */
		Render advance() throws Exception {
			Render ready = render;
			ShadowMap.prepare(displayed.scene());
			if (staged == null && displayed.scene() != ready.scene()) {
				staged = ready;
				drain = new ModelTexture.Transfer(displayed.scene(), staged.scene());
			}
			if (staged != null) {
				// A fresh budget each call spreads the work over frames; because of the &&
				// short-circuit, shadow staging runs only once the texture transfer reports done.
				UploadBudget budget = new UploadBudget(2_000_000L, 2_097_152);
				if (drain.step(budget) && ShadowMap.stage(staged.scene(), budget)) {
					ShadowMap.commit(staged.scene());
					displayed = staged;
					staged = null;
					drain = null;
				}
			}
			return new Render(displayed.scene(), ready.view(), displayed.bounds(),
					ready.cutaway(), displayed.layers(), key);
		}

		/**
		 * Uses an identity base and the furniture anchor's world position.
		 */
		ModelAsset.Placement placement(ModelCard.Placement value) {
			return compose(asset, ModelCard.Placement.IDENTITY, value,
					key.x(), key.y(), key.level() * 2.44949F + key.lift());
		}

		/**
		 * Relative to the base origin, the space the camera and gizmo use.
		 */
		Vector3f origin() {
			ModelAsset.Placement value = placement(requested);
			return new Vector3f(value.x() - base.ox(), value.y() - base.oy(), value.z() - base.oz());
		}

		/**
		 * Eye is scene-relative, so the base origin is added back for the view; scene and bounds
		 * come from built, so the view matches what is drawn.
		 */
		void publish() {
			Vector3f eye = camera.eye();
			Vector3f direction = new Vector3f(camera.center).sub(eye).normalize();
			render = new Render(built.scene(), new Camera.View(
					eye.add(base.ox(), base.oy(), base.oz()), direction, false),
					built.bounds(), cutaway, built.request().layers(), key);
		}

		/**
		 * Called every update, so a skipped request is retried later: while dragging, one build
		 * runs at a time and the final placement is submitted once the previous build is done and
		 * 33 ms have passed.
		 */
		void schedule() {
			Request value = new Request(requested, layers);
			if (pending != null || Objects.equals(submitted, value) || System.nanoTime() < nextBuild) return;
			try {
				// The task reads only final fields and its own copied request.
				pending = previewExecutor.submit(() -> {
					ModelAsset.Placement placement = placement(value.placement());
					return new Built(value, AuthorSceneMesh.replace(base, key, placement,
							value.layers()), bounds(placement));
				});
				submitted = value;
				nextBuild = System.nanoTime() + 33_000_000L;
			} catch (RejectedExecutionException ignored) {}
		}

		/**
		 * Order matters: take a finished build, apply queued input, then schedule so input from
		 * this tick can be submitted at once, and publish last.
		 */
		void update() {
			pause.hold();
			if (pending != null && pending.isDone()) {
				try {
					built = pending.get();
					error = "";
				} catch (Exception e) {
					// Shows the cause thrown inside the task rather than the wrapping exception
					// from get.
					error = "Preview failed: " + (e.getCause() == null ? e : e.getCause()).getMessage();
				}
				pending = null;
			}
			Pointer pointer;
			while ((pointer = pointerQueue.poll()) != null) input(pointer);
			schedule();
			publish();
		}

		void input(Pointer pointer) {
			if (!pointer.focused()) {
				// Losing focus ends any drag and requires a fresh release before reacting again.
				armed = cameraDrag = left = false;
				gizmo.end();
				return;
			}
			// Wait for the button to be released once before reacting to drags.
			if (!armed) {
				armed = !pointer.left();
				lastX = pointer.x();
				lastY = pointer.y();
				return;
			}
			// Presses in the top 126 or bottom 78 pixels, or outside the width, start nothing;
			// drags already begun keep working there.
			boolean safe = pointer.y() > 126 && pointer.y() < camera.height - 78
					&& pointer.x() >= 0 && pointer.x() < camera.width;
			// Only the press edge, down now and up in the previous sample, starts a drag.
			if (!saving && pointer.left() && !left && safe) {
				dragStart = requested;
				// When no gizmo handle is hit, the drag moves the camera instead.
				cameraDrag = !gizmo.begin(tool, origin(), worldOrientation(requested), pointer.x(), pointer.y());
			}
			if (!saving && pointer.left() && left) {
				if (cameraDrag) {
					if (pointer.shift()) camera.pan(pointer.x() - lastX, pointer.y() - lastY);
					else camera.orbit(pointer.x() - lastX, pointer.y() - lastY);
					limitCamera();
				} else {
					TransformGizmo.Change change = gizmo.drag(pointer.x(), pointer.y());
					if (change != null) set(apply(dragStart, ModelCard.Placement.IDENTITY, change));
				}
			}
			// Release ends both kinds of drag.
			if (!pointer.left()) {
				gizmo.end();
				cameraDrag = false;
			}
			left = pointer.left();
			lastX = pointer.x();
			lastY = pointer.y();
		}

		Quaternionf worldOrientation(ModelCard.Placement placement) {
			return placement.orientation();
		}

		/**
		 * Center stays within 40 of home horizontally, 16 below and 24 above.
		 */
		void limitCamera() {
			camera.center.x = Math.clamp(camera.center.x, homeX - 40, homeX + 40);
			camera.center.y = Math.clamp(camera.center.y, homeY - 40, homeY + 40);
			camera.center.z = Math.clamp(camera.center.z, homeZ - 16, homeZ + 24);
		}

		/**
		 * Also reports the placement to AuthorTools.
		 */
		void set(ModelCard.Placement placement) {
			requested = placement;
			AuthorTools.scenePlacement(placement);
		}

		final TransformGizmo gizmo = new TransformGizmo(camera);
		List<TransformGizmo.Line> lines() {
			return gizmo.lines(tool, origin(), worldOrientation(requested));
		}
		/**
		 * Cleared on a successful build; menu shows AuthorTools.lastError while this is empty.
		 */
		String error = "";
	}

	// Single background thread that builds placement previews.
	private static final ExecutorService previewExecutor = new ThreadPoolExecutor(1, 1, 0L,
			TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), runnable -> {
				Thread thread = new Thread(runnable, "PZ3D-placement-preview");
				// Daemon so a running build does not keep the JVM alive.
				thread.setDaemon(true);
				return thread;
			}, new ThreadPoolExecutor.AbortPolicy());
	/**
	 * Bounded to 128 samples between pointer and tick.
	 */
	private static final ArrayBlockingQueue<Pointer> pointerQueue = new ArrayBlockingQueue<>(128);
	/**
	 * Volatile because active, pointer and tick read it without locking.
	 */
	private static volatile Session session;
	// Shader programs whose cutaway uniform is currently switched on.
	private static final Set<Integer> cutawayPrograms = new HashSet<>();

	private AuthorScene() {}

	static boolean active() {
		return session != null;
	}

	/**
	 * Checks run in order and throw messages meant for the user; nothing is published until they
	 * all pass.
	 */
	static void open(String target, IsoObject source) throws Exception {
		if (active()) throw new IllegalStateException("Finish the current placement first");
		if (!Main.active() || Main.dead()) throw new IllegalStateException("Enter the 3D view near this object before placing a model");
		WorldMirror.Scene base = Main.authorWorld();
		ModelCards.Entry resolved = ModelCards.entry(ModelCards.working == null ? "" : ModelCards.working.id, target, true);
		FurnitureSlot slot = resolved.family();
		IsoObject object = source;
		if (object == null) {
			float best = Float.POSITIVE_INFINITY;
			// With no source, picks the slot member whose hit is horizontally nearest the scene
			// origin.
			for (WorldHit hit : base.targets()) {
				IsoObject candidate = hit.object();
				if (candidate == null || candidate.getSprite() == null || candidate.getSquare() == null
						|| !slot.members().containsKey(candidate.getSprite().getName())) continue;
				// Squared distance is enough for comparing.
				float distance = (hit.x() - base.ox()) * (hit.x() - base.ox())
						+ (hit.y() - base.oy()) * (hit.y() - base.oy());
				if (distance < best) {
					best = distance;
					object = candidate;
				}
			}
		}
		// Non-native entries resolve through a visual target; native ones require the object to
		// belong to the same slot.
		boolean perVisual = !resolved.nativeFurniture();
		VisualAuthoring.Target visual = perVisual ? VisualAuthoring.target(resolved.card(), object) : null;
		if (object == null || object.getSquare() == null || object.getSprite() == null
				|| (perVisual ? visual == null : !FurnitureSlot.object(object).id().equals(slot.id()))) {
			throw new IllegalArgumentException("Right-click this object in the world, then choose Place model");
		}
		FurnitureSubsystem.Key key = perVisual
				? VisualPacks.authorKey(resolved.card().id(), visual.binding().key(),
						object.getSquare().x - visual.member().x(), object.getSquare().y - visual.member().y(),
						(object.getSquare().z - visual.member().z()) * 2.44949F
								+ object.getRenderYOffset() * 2.44949F / 96f)
				: key(object);
		// && binds tighter than ||: this fails when the key is neither furniture nor authored, or
		// when the geometry is not in world coordinates.
		if (!base.geometry().furniture().containsKey(key) && !base.geometry().models().authored(key)
				|| !base.geometry().worldCoordinates()) {
			throw new IllegalStateException("Wait for this model and its complete assembly to load in the 3D scene");
		}
		String variant = perVisual ? visual.binding().variant()
				: slot.members().get(object.getSprite().getName()).facing();
		ModelAsset asset = ModelCache.request(resolved.assets().get(variant));
		if (asset == null) throw new IllegalStateException("Model is loading. Export from Blender, reload, then try placing it again.");
		// Every cell of the furniture must be loaded before it can be placed.
		HashSet<String> members = new HashSet<>();
		// Counts distinct squares sharing this key; only native furniture compares the count with
		// the variant's cell count.
		for (WorldHit hit : base.targets()) {
			IsoObject member = hit.object();
			if (member == null || member.getSquare() == null || member.getSprite() == null
					|| !slot.members().containsKey(member.getSprite().getName()) || !key(member).equals(key)) continue;
			members.add(member.getSquare().x + "," + member.getSquare().y);
		}
		if (!perVisual && members.size() != slot.orientations().get(variant).cells().size()) {
			throw new IllegalStateException("Move closer so that every part of this furniture is loaded");
		}
		SpeedControls controls = UIManager.getSpeedControls();
		if (controls == null) throw new IllegalStateException("The game pause controls are unavailable");
		// orElseThrow fails if the card has no binding for this variant.
		ModelBinding pendingBinding = perVisual ? visual.binding() : resolved.card().bindings().stream()
				.filter(option -> option.variant().equals(variant)).findFirst().orElseThrow();
		Session next = new Session(base, key, asset, resolved.card(), pendingBinding.key());
		AuthorTools.beginBindingEdit(target, pendingBinding.key());
		// Published before the remaining setup; any failure afterwards goes through close, which
		// checks pause and focusedUi before undoing them.
		session = next;
		try {
			ModelCache.retain(next, List.of(asset));
			// Drops samples queued before this session.
			pointerQueue.clear();
			next.pause = new AuthorPause(controls::getCurrentGameSpeed, controls::SetCurrentGameSpeed);
			next.focusedUi = true;
			Main.authorFocus(true);
			// Nothing was submitted yet, so this queues the first build.
			next.schedule();
		} catch (Throwable failure) {
			close();
			throw failure;
		}
	}

	/**
	 * On overflow the backlog is discarded and one unfocused sample is queued, which cancels the
	 * current drag instead of applying a broken sequence.
	 */
	static void pointer(Pointer value) {
		if (!active()) return;
		if (!pointerQueue.offer(value)) {
			pointerQueue.clear();
			pointerQueue.offer(new Pointer(value.x(), value.y(), false, false, false));
		}
	}

	static void tick() {
		Session current = session;
		if (current != null) current.update();
	}

	/**
	 * Clearing session first stops tick and pointer from touching this session; cancel(false)
	 * leaves a running build uninterrupted, and the cache is released even if closing the pause
	 * throws.
	 */
	static void close() {
		Session current = session;
		if (current == null) return;
		session = null;
		pointerQueue.clear();
		if (current.pending != null) current.pending.cancel(false);
		AuthorTools.abandonScene();
		try { if (current.pause != null) current.pause.close(); }
		finally {
			ModelCache.release(current);
			if (current.focusedUi) Main.authorFocus(false);
		}
	}

	/**
	 * Refused while saving; any drag ends first. Layer toggles change the Request, so the next
	 * schedule rebuilds.
	 */
	static void command(String action) {
		Session current = session;
		if (current == null) return;
		if (current.saving) throw new IllegalStateException("Saving placement...");
		current.gizmo.end();
		current.cameraDrag = false;
		switch (action) {
			case "move", "rotate", "scale" -> current.tool = action;
			case "building" -> {
				current.layers = new Layers(!current.layers.building(),
						current.layers.furniture(), current.layers.character());
			}
			case "furniture" -> current.layers = new Layers(
					current.layers.building(), !current.layers.furniture(),
					current.layers.character());
			case "character" -> {
				current.layers = new Layers(current.layers.building(),
						current.layers.furniture(), !current.layers.character());
			}
			case "focus" -> {
				Geometry.Box bounds = bounds(current.placement(current.requested));
				current.camera.center.set((bounds.x0() + bounds.x1()) / 2 - current.base.ox(),
						(bounds.y0() + bounds.y1()) / 2 - current.base.oy(),
						(bounds.z0() + bounds.z1()) / 2 - current.base.oz());
			}
			// saving is set only after saveEdit returns, and saveFailed clears it.
			case "save" -> { AuthorTools.saveEdit(); current.saving = true; }
			case "cancel" -> AuthorTools.cancelEdit();
			case "reset" -> current.set(current.initial);
			case "cutaway" -> current.cutaway = !current.cutaway;
			default -> throw new IllegalArgumentException("Unknown editor action");
		}
		// Publishes only if this session is still the current one after the action.
		if (session == current) current.publish();
	}

	static void saveFailed() {
		if (session != null) session.saving = false;
	}

	static void zoom(float delta) {
		Session current = session;
		if (current != null && !current.saving) {
			current.camera.zoom(delta);
			current.publish();
		}
	}

	/**
	 * Clamps the size to at least 1 and publishes before building the gizmo lines for the UI
	 * table.
	 */
	static KahluaTable menu(int width, int height) {
		Session current = session;
		if (current == null) return AuthorTools.table(Map.of("active", false));
		current.camera.width = Math.max(1, width);
		current.camera.height = Math.max(1, height);
		current.publish();
		ArrayList<Map<String, Object>> lines = new ArrayList<>();
		for (TransformGizmo.Line line : current.lines()) {
			lines.add(Map.of("x", line.x(), "y", line.y(), "endX", line.endX(), "endY", line.endY(), "color", line.color()));
		}
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("active", true);
		values.put("name", current.card.name());
		values.put("tool", current.tool);
		values.put("lines", lines);
		values.put("saving", current.saving);
		values.put("cutaway", current.cutaway);
		values.put("building", current.layers.building());
		values.put("furniture", current.layers.furniture());
		values.put("character", current.layers.character());
		// The session's build error takes precedence over the tools' last error.
		values.put("error", current.error.isEmpty() ? AuthorTools.lastError() : current.error);
		values.put("updating", current.pending != null);
		values.put("face", current.face);
		return AuthorTools.table(values);
	}

	/**
	 * GL work happens only while cutaway is on or once when turning it off, after which the
	 * program is forgotten. Bounds become scene-relative and grow by 0.03 on each side.
	 */
	static void upload(int program, Render frame, WorldMirror.Scene scene, float eyeX, float eyeY, float eyeZ) {
		boolean enabled = frame != null && frame.cutaway();
		if (!enabled && !cutawayPrograms.remove(program)) return;
		if (enabled) cutawayPrograms.add(program);
		GL20.glUseProgram(program);
		GL20.glUniform1i(GL20.glGetUniformLocation(program, "authorCutaway"), enabled ? 1 : 0);
		if (!enabled) return;
		Geometry.Box box = frame.bounds();
		GL20.glUniform3f(GL20.glGetUniformLocation(program, "authorEye"), eyeX, eyeY, eyeZ);
		GL20.glUniform3f(GL20.glGetUniformLocation(program, "authorMin"),
				box.x0() - scene.ox() - 0.03f, box.y0() - scene.oy() - 0.03f, box.z0() - scene.oz() - 0.03f);
		GL20.glUniform3f(GL20.glGetUniformLocation(program, "authorMax"),
				box.x1() - scene.ox() + 0.03f, box.y1() - scene.oy() + 0.03f, box.z1() - scene.oz() + 0.03f);
	}

	// Passes the vertex range of the edited furniture's opaque mesh to the shader.
	static void protectOpaque(int program, Render frame) {
		int first = 0;
		int end = 0;
		if (frame != null && frame.key() != null) {
			FurnitureShapes.Mesh mesh = frame.scene().geometry().furniture().get(frame.key());
			if (mesh != null && mesh.opaque().length > 0 && WorldBuffers.shared.opaque.ready(mesh.opaque())) {
				first = WorldBuffers.shared.opaque.first(mesh.opaque());
				// Dividing the opaque float array by 9 gives its vertex count, so the range is
				// [first, end); with no ready mesh it stays 0..0.
				end = first + mesh.opaque().length / 9;
			}
		}
		GL20.glUseProgram(program);
		GL20.glUniform2i(GL20.glGetUniformLocation(program, "authorVertices"), first, end);
	}

	// Whether the ground batches at the given index hold any picture of the edited furniture.
	static boolean protectedGround(Render frame, int frameNumber) {
		if (frame == null || frame.key() == null) return false;
		FurnitureShapes.Mesh mesh = frame.scene().geometry().furniture().get(frame.key());
		if (mesh == null) return false;
		List<float[]> generated = frame.scene().geometry().ground().get(frameNumber);
		for (Ground.Batch batch : mesh.pictures()) {
			// Compares array identity, not contents, against the ground's generated batches.
			for (float[] vertices : generated) if (vertices == batch.vertices()) return true;
		}
		return false;
	}

	static Session session() { return session; }

	/**
	 * Translation is taken into the origin's axes, and the rotation is conjugated by the origin
	 * orientation and applied after start. A change with zero rotation keeps start's angles, so no
	 * Euler round trip alters them. Positions are clamped to ±32, the master scale is kept, and
	 * each axis scale goes through clampScale.
	 */
	static ModelCard.Placement apply(ModelCard.Placement start, ModelCard.Placement origin, TransformGizmo.Change change) {
		Vector3f delta = localDelta(new Vector3f(change.translation()), origin);
		Quaternionf orientation = origin.orientation().invert().mul(change.rotation())
				.mul(origin.orientation()).mul(start.orientation()).normalize();
		Vector3f angles = change.rotation().x == 0 && change.rotation().y == 0 && change.rotation().z == 0
				? new Vector3f(start.rotationX(), start.rotationY(), start.rotation()) : euler(orientation);
		return new ModelCard.Placement(Math.clamp(start.x() + delta.x, -32f, 32f),
				Math.clamp(start.y() + delta.y, -32f, 32f),
				Math.clamp(start.z() + delta.z, -32f, 32f), angles.z, start.scale(),
				angles.x, angles.y,
	          clampScale(start.scaleX(), change.scale().x, start.scale()),
	          clampScale(start.scaleY(), change.scale().y, start.scale()),
	          clampScale(start.scaleZ(), change.scale().z, start.scale()));
	}

	private static float clampScale(float start, float gizmo, float master) {
		// Keeps axis times master within 0.01..100, with both bounds capped at 100: for master 2
		// the range is 0.005..50, so start 1 dragged by 80 gives 50.
		return Math.clamp(start * gizmo, Math.min(100f, 0.01f / master), Math.min(100f, 100f / master));
	}

	/**
	 * Returns roll, pitch and yaw in degrees as x, y and z; near gimbal lock roll is fixed at 0
	 * and yaw is read from other matrix elements.
	 */
	static Vector3f euler(Quaternionf orientation) {
		Matrix3f matrix = new Matrix3f().rotation(orientation);
		float pitch = (float) Math.asin(Math.clamp(-matrix.m02(), -1f, 1f));
		boolean locked = Math.abs(matrix.m02()) > 0.999999f;
		float roll = locked ? 0f : (float) Math.atan2(matrix.m12(), matrix.m22());
		float yaw = locked ? (float) Math.atan2(-matrix.m10(), matrix.m11())
				: (float) Math.atan2(matrix.m01(), matrix.m00());
		return new Vector3f(roll, pitch, yaw).mul((float) (180d / Math.PI));
	}

	static ModelAsset.Placement compose(ModelAsset asset, ModelCard.Placement base, ModelCard.Placement draft, float x, float y, float z) {
		return ModelAsset.Placement.compose(asset, base, draft, x, y, z);
	}

	static Vector3f localDelta(Vector3f delta, ModelCard.Placement placement) {
		return placement.matrix().invert().transformDirection(delta);
	}

	static Vector3f axis(int handle) {
		return TransformGizmo.axis(handle);
	}

	static Geometry.Box bounds(ModelAsset.Placement placement) {
		Geometry.Box box = placement.asset().bounds;
		float x0 = Float.POSITIVE_INFINITY;
		float y0 = x0;
		float z0 = x0;
		float x1 = -x0;
		float y1 = -x0;
		float z1 = -x0;
		// Bits of i choose min or max per axis, so i = 5 (binary 101) is the corner x1, y0, z1;
		// the result is the axis-aligned box around all 8 transformed corners.
		for (int i = 0; i < 8; i++) {
			Vector3f point = placement.transform().transformPosition(new Vector3f(
					(i & 1) == 0 ? box.x0() : box.x1(),
					(i & 2) == 0 ? box.y0() : box.y1(),
					(i & 4) == 0 ? box.z0() : box.z1()));
			x0 = Math.min(x0, point.x);
			y0 = Math.min(y0, point.y);
			z0 = Math.min(z0, point.z);
			x1 = Math.max(x1, point.x);
			y1 = Math.max(y1, point.y);
			z1 = Math.max(z1, point.z);
		}
		return new Geometry.Box(x0, y0, z0, x1, y1, z1, 0, 0, 0, false, false);
	}

	/**
	 * Subtracts the grid offset and uses the anchor sprite's name, so every cell of a multi-tile
	 * object yields the same key; open relies on that when counting members.
	 */
	static FurnitureSubsystem.Key key(IsoObject object) {
		IsoGridSquare square = object.getSquare();
		IsoSprite sprite = object.getSprite();
		IsoSpriteGrid grid = sprite.getSpriteGrid();
		int ox = grid == null ? 0 : grid.getSpriteGridPosX(sprite);
		int oy = grid == null ? 0 : grid.getSpriteGridPosY(sprite);
		int oz = grid == null ? 0 : grid.getSpriteGridPosZ(sprite);
		return new FurnitureSubsystem.Key(square.x - ox, square.y - oy, square.z - oz,
				grid == null ? sprite.getName() : grid.getAnchorSprite().getName(),
				object.getRenderYOffset() * 2.44949F / 96f);
	}

}
