package de.valrovik.lib.search;

public interface INameSearch {
	public boolean matches(String name);
}
