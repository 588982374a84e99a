/*
 * Shrinks oversized images as they load. schedule records a plan holding the maximum size for each
 * image-loading file task whose texture flags ask for one. complete is handed the loaded result,
 * takes that plan and swaps in a reduced copy made by reduce. cancel drops the plan of a task that
 * will not complete. callbackBegin and callbackEnd separately time the asset callback through a
 * per-thread flight-recorder event, and shared counters and byte gauges feed diagnostics.
 */
package com.melroro.pz3d;

import java.lang.reflect.Field;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

import zombie.asset.AssetTask_RunFileTask;
import zombie.asset.FileTask_LoadImageData;
import zombie.core.Core;
import zombie.core.textures.ImageData;
import zombie.core.textures.MipMapLevel;
import zombie.core.textures.TextureID;
import zombie.core.utils.DirectBufferAllocator;
import zombie.core.utils.WrappedBuffer;
import zombie.fileSystem.FileTask;

// Replaces oversized loaded images with the first mip level that fits the
// maximum texture size requested by the texture's flags.
public final class NativeTextureMips {
	/**
	 * Captured at schedule time: the size limit to enforce and the texture path used in events.
	 */
	private record Plan(int maxSize, String path) {}

	/**
	 * Weak keys let a task be collected even if its plan is never consumed; every access
	 * synchronizes on the map because WeakHashMap is not thread-safe.
	 */
	private static final WeakHashMap<FileTask, Plan> plansByTask = new WeakHashMap<>();
	/**
	 * If either field is null, schedule does nothing; flagsField also gates callbackBegin.
	 */
	private static final Field fileTaskField = accessibleField(AssetTask_RunFileTask.class, "fileTask");
	private static final Field flagsField = accessibleField(TextureID.TextureIDAssetParams.class, "flags");
	private static final LongAdder jobCount = new LongAdder();
	private static final LongAdder workerNanos = new LongAdder();
	private static final LongAdder callbackCount = new LongAdder();
	private static final LongAdder callbackNanos = new LongAdder();
	private static final LongAdder releasedBytes = new LongAdder();
	private static final AtomicLong workerMaxNanos = new AtomicLong();
	private static final AtomicLong callbackMaxNanos = new AtomicLong();
	/**
	 * Bytes of source images currently inside complete; peakSourceBytes keeps the highest total
	 * seen.
	 */
	private static final AtomicLong activeSourceBytes = new AtomicLong();
	private static final AtomicLong peakSourceBytes = new AtomicLong();
	/**
	 * Carries the event from callbackBegin to callbackEnd, so both must run on the same thread.
	 */
	private static final ThreadLocal<ResizeEvent> activeEvent = new ThreadLocal<>();

	private static Field accessibleField(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (ReflectiveOperationException | RuntimeException e) {
			System.err.println("[pz3d] Native texture worker unavailable: " + e);
			return null;
		}
	}

	private NativeTextureMips() {}

	@Name("pz3d.NativeTextureResize")
	@Label("Native texture size reduction")
	@Category("PZ3D")
	@StackTrace(false)
	static final class ResizeEvent extends Event {
		public String path;
		public String stage;
		public int width;
		public int height;
		public int outputWidth;
		public int outputHeight;
		public long nanos;
	}

	public static void schedule(AssetTask_RunFileTask task) {
		if (!ClientSettings.nativeTextureMips() || fileTaskField == null || flagsField == null
			|| !(task.asset instanceof TextureID texture) || texture.assetParams == null)
			return;

		try {
			FileTask file = (FileTask)fileTaskField.get(task);
			if (!(file instanceof FileTask_LoadImageData))
				return;

			int flags = flagsField.getInt(texture.assetParams);
			// Only textures with at least one bit of the 384 mask set get a plan.
			if ((flags & 384) == 0)
				return;
			int maxSize = Core.getInstance().getMaxTextureSizeFromFlags(flags);
			// A limit below 1 means no reduction, matching reduce's own guard.
			if (maxSize < 1)
				return;

			synchronized (plansByTask) {
				plansByTask.put(file, new Plan(maxSize, texture.getPath().getPath()));
			}
		} catch (IllegalAccessException e) {
			System.err.println("[pz3d] Cannot prepare native texture worker: " + e);
		}
	}

	public static void cancel(AssetTask_RunFileTask task) {
		if (fileTaskField == null)
			return;
		try {
			synchronized (plansByTask) {
				plansByTask.remove(fileTaskField.get(task));
			}
		} catch (IllegalAccessException ignored) {
		}
	}

	public static Object complete(FileTask_LoadImageData file, Object result) {
		Plan plan;
		synchronized (plansByTask) {
			// The plan is removed before any other check, so each scheduled plan is used at most
			// once, even when the image already fits.
			plan = plansByTask.remove(file);
		}
		if (plan == null || !ClientSettings.nativeTextureMips() || !(result instanceof ImageData source)
			|| fits(source, plan.maxSize))
			return result;
		// Estimated as 4 bytes per pixel of the HW dimensions; a 4096 by 4096 source counts
		// 67,108,864 bytes, 64 MB.
		long sourceBytes = (long)source.getWidthHW() * source.getHeightHW() * 4L;
		long currentBytes = activeSourceBytes.addAndGet(sourceBytes);
		peakSourceBytes.accumulateAndGet(currentBytes, Math::max);
		long startedAt = System.nanoTime();
		ResizeEvent event = beginEvent(plan.path, "file-worker", source);
		try {
			ImageData output = reduce(source, plan.maxSize);
			long elapsed = System.nanoTime() - startedAt;
			jobCount.increment();
			workerNanos.add(elapsed);
			workerMaxNanos.accumulateAndGet(elapsed, Math::max);
			// Source bytes minus output bytes: reducing 4096 by 4096 to 1024 by 1024 adds 64 MB
			// minus 4 MB, which is 60 MB.
			releasedBytes.add(sourceBytes - (long)output.getWidthHW() * output.getHeightHW() * 4L);
			endEvent(event, output, elapsed);
			return output;
		} finally {
			// Runs even when reduce throws, so the active gauge cannot drift upward.
			activeSourceBytes.addAndGet(-sourceBytes);
		}
	}

	static boolean fits(ImageData image, int maxSize) {
		return image.getWidth() <= maxSize && image.getHeight() <= maxSize;
	}

	/**
	 * Walks down mip levels until both sides fit. With levels halving, a 4096 by 2048 source with
	 * a limit of 1024 stops at level 2, giving 4096>>2 by 2048>>2, or 1024 by 512. The source is
	 * disposed, so callers must use only the returned image.
	 */
	static ImageData reduce(ImageData source, int maxSize) {
		if (maxSize < 1 || fits(source, maxSize))
			return source;

		source.preserveTransparentColor = true;
		int level = 0;
		MipMapLevel mip = source.getData();
		while (mip.width > maxSize || mip.height > maxSize)
			mip = source.getMipMapData(++level);

		// The pixels are copied into a new direct buffer before source.dispose() below, so the
		// output does not rely on the source's memory.
		WrappedBuffer data = DirectBufferAllocator.allocate(mip.getBuffer().capacity());
		mip.getBuffer().rewind();
		data.getBuffer().put(mip.getBuffer());
		data.getBuffer().rewind();

		ImageData output = new ImageData(source.getWidth() >> level, source.getHeight() >> level, data);
		output.alphaPaddingDone = true;
		source.dispose();
		return output;
	}

	/**
	 * Records only when telemetry is on and the image exceeds its flag limit; event.nanos holds
	 * the start time until callbackEnd replaces it with the elapsed time.
	 */
	public static void callbackBegin(TextureID texture, ImageData image) {
		if (!Telemetry.enabled || flagsField == null || texture.assetParams == null)
			return;
		try {
			int flags = flagsField.getInt(texture.assetParams);
			if ((flags & 384) == 0 || fits(image, Core.getInstance().getMaxTextureSizeFromFlags(flags)))
				return;
			ResizeEvent event = beginEvent(texture.getPath() == null ? "" : texture.getPath().getPath(),
				"asset-callback", image);
			event.nanos = System.nanoTime();
			activeEvent.set(event);
		} catch (IllegalAccessException ignored) {
		}
	}

	public static void callbackEnd(ImageData result) {
		// Returns when callbackBegin recorded nothing on this thread; removing the event first
		// keeps a later unmatched call from reusing it.
		ResizeEvent event = activeEvent.get();
		if (event == null)
			return;
		activeEvent.remove();
		long elapsed = System.nanoTime() - event.nanos;
		callbackCount.increment();
		callbackNanos.add(elapsed);
		callbackMaxNanos.accumulateAndGet(elapsed, Math::max);
		endEvent(event, result, elapsed);
	}

	private static ResizeEvent beginEvent(String path, String stage, ImageData image) {
		ResizeEvent event = new ResizeEvent();
		event.path = path;
		event.stage = stage;
		event.width = image.getWidth();
		event.height = image.getHeight();
		event.begin();
		return event;
	}

	private static void endEvent(ResizeEvent event, ImageData result, long nanos) {
		if (result != null) {
			event.outputWidth = result.getWidth();
			event.outputHeight = result.getHeight();
		}
		event.nanos = nanos;
		event.end();
		if (event.shouldCommit())
			event.commit();
	}

	/**
	 * Nanosecond totals are shown in milliseconds (divided by 1,000,000) and byte totals in MiB
	 * (divided by 1,048,576).
	 */
	static String diagnostics() {
		return " nativeMipWorker=" + ClientSettings.nativeTextureMips()
			+ " nativeMipJobs=" + jobCount.sum()
			+ " nativeMipWorkerMs=" + workerNanos.sum() / 1_000_000.0
			+ " nativeMipWorkerMaxMs=" + workerMaxNanos.get() / 1_000_000.0
			+ " nativeMipCallbackJobs=" + callbackCount.sum()
			+ " nativeMipCallbackMs=" + callbackNanos.sum() / 1_000_000.0
			+ " nativeMipCallbackMaxMs=" + callbackMaxNanos.get() / 1_000_000.0
			+ " nativeMipReleasedMB=" + releasedBytes.sum() / 1_048_576.0
			+ " nativeMipActiveSourceMB=" + activeSourceBytes.get() / 1_048_576.0
			+ " nativeMipPeakSourceMB=" + peakSourceBytes.get() / 1_048_576.0;
	}
}
