/*
 * One page of TokenBean entries, with the page count and the first and last index, all set by the
 * constructor. The array is stored and returned by reference, so a caller's changes to it show in
 * the bean. toString wraps the array with Arrays.asList so each entry prints through its own
 * toString, and prints null when there is no array.
 */
package net.miridor.miridorCheckin.bean.server.from;

import java.util.Arrays;

@SuppressWarnings("unused")
public class TokensBean extends CommonBean {
	private TokenBean[] tokens;
	private int total_pages;
	private int first_index;
	private int last_index;

	public TokensBean(TokenBean[] tokens, int total_pages, int first_index, int last_index) {
		this.tokens = tokens;
		this.total_pages = total_pages;
		this.first_index = first_index;
		this.last_index = last_index;
	}

	public TokenBean[] getTokens() {
		return tokens;
	}

	public int getTotal_pages() {
		return total_pages;
	}

	public int getFirst_index() {
		return first_index;
	}

	public int getLast_index() {
		return last_index;
	}

	@Override
	public String toString() {
		return "TokensBean{" +
				"first_index=" + first_index +
				", last_index=" + last_index +
				", tokens=" + (tokens == null ? null : Arrays.asList(tokens)) +
				", total_pages=" + total_pages +
				'}';
	}
}
