package com.zallavio.qiiwidb.net;

import android.util.Pair;

import java.util.List;

/**
 * An address and the form fields (name, value) to POST to it.
 */
public class PostURL {
	public String Url;
	public List<Pair<String, String>> Params;
}
