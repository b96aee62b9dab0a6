/*
 * Single-value stores that each hold one object as JSON. MemBacked keeps the JSON string in memory
 * and FileBacked writes it to a file. MemCached wraps another repo so that reads come from memory
 * while writes go through to it. Each get(defaultValue) falls back to the given value when get()
 * returns null.
 */
package com.obdaro.mlndata.channels.utils;

import com.obdaro.mlndata.network.util.OkUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JsonRepo<TYPE> {

	void put(TYPE object);

	/**
	 * @return the stored value, or null if there is none
	 */
	@Nullable
	TYPE get();

	@NotNull
	TYPE get(@NotNull TYPE defaultValue);

	class MemCached<TYPE> implements JsonRepo<TYPE> {
		@NotNull
		private final JsonRepo<TYPE> baseRepo;

		@Nullable
		private TYPE cache;

		public static <TYPE> JsonRepo<TYPE> cache(JsonRepo<TYPE> baseRepoTYPE) {
			// An existing MemCached is returned unchanged, so wrapping twice does not stack
			// caches.
			if (baseRepoTYPE instanceof MemCached) {
				return baseRepoTYPE;
			}
			return new MemCached<TYPE>(baseRepoTYPE);
		}

		public MemCached(@NotNull JsonRepo<TYPE> baseRepo) {
			this.baseRepo = baseRepo;
			// The base repo is read only here; changes made to it directly afterwards are not seen
			// by this wrapper's get().
			cache = baseRepo.get();
		}

		@Override
		public void put(TYPE channelRepo) {
			cache = channelRepo;
			baseRepo.put(channelRepo);
		}

		@Nullable
		@Override
		public TYPE get() {
			return cache;
		}

		@NotNull
		@Override
		public TYPE get(@NotNull TYPE defaultValue) {
			final TYPE channelRepo = this.get();
			return channelRepo != null ? channelRepo : defaultValue;
		}
	}

	class MemBacked<TYPE> implements JsonRepo<TYPE> {
		private String storage;

		private final Gson gson;
		private final Type storedType;

		public MemBacked(final Gson gson, final Class<TYPE> storedType) {
			this.gson = gson;
			this.storedType = storedType;
		}

		public MemBacked(final Gson gson, final Type storedType) {
			this.gson = gson;
			this.storedType = storedType;
		}

		@Override
		public void put(TYPE object) {
			storage = gson.toJson(object);
		}

		@Override
		public TYPE get() {
			// Each call deserializes anew and so returns a fresh object; before the first put,
			// storage is null and Gson returns null.
			return gson.fromJson(storage, storedType);
		}

		@NotNull
		@Override
		public TYPE get(@NotNull TYPE defaultValue) {
			final TYPE channelRepo = this.get();
			return channelRepo != null ? channelRepo : defaultValue;
		}
	}

	class FileBacked<TYPE> implements JsonRepo<TYPE> {

		private final Gson gson;
		private final Type type;
		private final File storeFile;
		private final Object lock = new Object();

		@Nullable
		private TYPE cached;

		public FileBacked(final Class<TYPE> type, final Gson gson, final File storeFile) {
			this.type = type;
			this.gson = gson;
			this.storeFile = storeFile;
		}

		@Override
		public void put(TYPE channelRepo) {
			// Setting the cache first means later gets return this object without touching the
			// file; the lock serializes only the file writes.
			this.cached = channelRepo;
			final String json = gson.toJson(channelRepo);
			synchronized (lock) {
				try {
					OkUtil.writeToFile(storeFile, json);
				} catch (IOException e) {
					throw new RuntimeException("Failed to write put file" + storeFile, e);
				}
			}
		}

		@Nullable
		@Override
		public TYPE get() {
			// Until a put happens, every call reads and parses the file again, since the parsed
			// result is not stored in cached; read failures become RuntimeException.
			if (cached != null)
				return cached;

			final String json;

			try {
				json = OkUtil.readFile(storeFile);
			} catch (IOException e) {
				throw new RuntimeException("Failed to read put file " + storeFile, e);
			}
			return gson.fromJson(json, type);
		}

		@NotNull
		@Override
		public TYPE get(@NotNull TYPE defaultValue) {
			final TYPE channelRepo = this.get();
			return channelRepo != null ? channelRepo : defaultValue;
		}
	}
}
