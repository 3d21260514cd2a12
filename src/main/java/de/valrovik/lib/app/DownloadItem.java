/*
 * Immutable description of one downloadable item. It can only be created through Builder, where
 * name and url are required and the other fields keep their defaults unless set.
 */
package de.valrovik.lib.app;

public class DownloadItem {
	private final String name, url, checksum;
	private final long size;
	private final int version;
	
	/**
	 * Private, so Builder.build() is the only way to create an item.
	 */
	private DownloadItem(String name, String url, String checksum, int version, long size) {
		this.name = name;
		this.url = url;
		this.checksum = checksum;
		this.version = version;
		this.size = size;
	}
	
	public static class Builder {
		private final String name, url;
		/**
		 * Stays null unless setChecksum is called; version and size default to 0.
		 */
		private String checksum = null;
		private int version = 0;
		private long size = 0;
		
		public Builder(String name, String url) {
			this.name = name;
			this.url = url;
		}
	
		/**
		 * Each call creates a new item from the builder's current values, so one builder can
		 * produce several items.
		 */
		public DownloadItem build() {
			return new DownloadItem(name, url, checksum, version, size);
		}
		
		public Builder setSize(long size) {
			this.size = size;
			return this;
		}
	
		public Builder setChecksum(String checksum) {
			this.checksum = checksum;
			return this;
		}
	
		public Builder setVersion(int version) {
			this.version = version;
			return this;
		}
	}

	public String getUrl() {
		return url;
	}
	
	public long getSize() {
		return size;
	}

	public String getName() {
		return name;
	}

	public String getChecksum() {
		return checksum;
	}

	public int getVersion() {
		return version;
	}
}
