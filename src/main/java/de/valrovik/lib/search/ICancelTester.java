package de.valrovik.lib.search;

public interface ICancelTester {
	public boolean shouldStop();
}
