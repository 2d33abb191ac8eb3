// Part of the stand-in for the game's server: the seeded data (packs, levels, rewards, players, ...) and
// the game's rules, one answer per endpoint. Every POST carries installation_id; an installation is
// linked to an account by create-account, login-account and login-facebook.
package gameserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GameState {

	private static final String[] AVATAR_TYPES = { "HAIR", "FACE", "EYES", "MOUTH", "CLOTHES" };

	static class Account {
		long id;
		String username, password, email, facebookId, firstname, lastname, locale = "en";
		long clues;
		boolean blockHelp;
		// level id -> {time, moves, clues, completed at (ms)}
		Map<Long, long[]> results = new LinkedHashMap<Long, long[]>();
		Set<Long> dailyCompleted = new HashSet<Long>();
		List<Long> rewards = new ArrayList<Long>();
		List<Long> unseenRewards = new ArrayList<Long>();
		Set<String> purchased = new HashSet<String>();
		Set<Long> unlockedCategories = new HashSet<Long>();
		Set<Long> unlockedLevels = new HashSet<Long>();
		Set<String> sharedFor = new HashSet<String>();
		Set<Long> passedFriends = new HashSet<Long>();
		Set<Long> clickedPopups = new HashSet<Long>();
		String gender = "MALE";
		long[] avatar = new long[5];
		long lastVisitDay = -1;
		int visitDay;
	}

	private final JSONObject seed;
	private final List<JSONObject> categories = new ArrayList<JSONObject>();
	private final Map<Long, JSONObject> levels = new HashMap<Long, JSONObject>();
	private final Map<Long, JSONObject> levelCategory = new HashMap<Long, JSONObject>();
	private final Map<Long, JSONObject> rewards = new LinkedHashMap<Long, JSONObject>();
	private final Map<Long, String> avatarItemGender = new HashMap<Long, String>();
	private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
	// installation id -> linked account id (0 = not linked)
	private final Map<String, Long> installations = new HashMap<String, Long>();
	private final Map<String, String> gcmIds = new HashMap<String, String>();
	private final List<String> events = new ArrayList<String>();
	private final long campaignEnds;
	private long lastAccountId;

	GameState(String seedPath) throws Exception {
		seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		JSONArray seedCategories = seed.getJSONArray("categories");
		for (int i = 0; i < seedCategories.length(); i++) {
			JSONObject category = seedCategories.getJSONObject(i);
			categories.add(category);
			JSONArray categoryLevels = category.getJSONArray("levels");
			for (int j = 0; j < categoryLevels.length(); j++) {
				levels.put(categoryLevels.getJSONObject(j).getLong("id"), categoryLevels.getJSONObject(j));
				levelCategory.put(categoryLevels.getJSONObject(j).getLong("id"), category);
			}
			JSONObject reward = category.getJSONObject("reward");
			reward.put("level_category_name", category.getString("name"));
			rewards.put(reward.getLong("id"), reward);
		}
		rewards.put(seed.getJSONObject("facebook_reward").getLong("id"), seed.getJSONObject("facebook_reward"));
		JSONObject items = seed.getJSONObject("avatar_items");
		for (String gender : new String[] { "MALE", "FEMALE" })
			for (String type : AVATAR_TYPES)
				for (int i = 0; i < items.getJSONObject(gender).getJSONArray(type).length(); i++)
					avatarItemGender.put(items.getJSONObject(gender).getJSONArray(type).getLong(i), gender);

		JSONArray seedAccounts = seed.getJSONArray("accounts");
		for (int i = 0; i < seedAccounts.length(); i++) {
			JSONObject s = seedAccounts.getJSONObject(i);
			lastAccountId = s.getLong("id") - 1;
			Account a = newAccount(s.getString("username"));
			a.password = s.getString("password");
			a.email = s.optString("email", null);
			a.facebookId = s.optString("facebook_id", null);
			a.firstname = s.optString("firstname", null);
			a.lastname = s.optString("lastname", null);
			a.clues = s.getLong("clues");
			a.blockHelp = s.optInt("block_help") == 1;
			JSONArray results = s.getJSONArray("results");
			for (int j = 0; j < results.length(); j++) {
				JSONArray r = results.getJSONArray(j);
				a.results.put(r.getLong(0), new long[] { r.getLong(1), r.getLong(2), r.getLong(3), 0 });
			}
			for (JSONObject category : categories)
				if (completed(a, category) == category.getJSONArray("levels").length())
					a.rewards.add(category.getJSONObject("reward").getLong("id"));
		}
		campaignEnds = System.currentTimeMillis() + seed.getJSONObject("sale_campaign").getLong("hours") * 3600000L;
	}

	/** The reply text for one request, or null for an unknown endpoint. */
	String answer(String endpoint, Map<String, String> p, String host) throws Exception {
		String installationId = p.get("installation_id");
		if (installationId != null && !installations.containsKey(installationId))
			installations.put(installationId, 0L);

		switch (endpoint) {
		case "installation.php":
			return ok().put("registered", account(p) != null ? 1 : 0).toString();
		case "save-gcm-id.php":
			gcmIds.put(installationId, p.get("gcm_id"));
			return ok().toString();
		case "remove-gcm-id.php":
			gcmIds.remove(installationId);
			return ok().toString();
		case "log-app-started.php":
		case "log-purchase.php":
		case "log-sale-purchase.php":
			events.add(endpoint + " " + p);
			return ok().toString();
		case "create-account.php":
			return createAccount(p);
		case "login-account.php":
			return loginAccount(p);
		case "login-facebook.php":
			return loginFacebook(p);
		case "request-password.php":
			if (byEmail(p.get("email")) == null)
				return error("unknown email", 1);
			events.add("password sent to " + p.get("email"));
			return ok().toString();
		case "get-locales.php":
			return ok().put("data", seed.getJSONArray("locales")).toString();
		case "get-helps.php":
			return helps(p);
		case "get-help.php":
			return help(p);
		case "get-store-products.php":
			return ok().put("data", seed.getJSONArray("store_products")).toString();
		case "get-apps.php":
			return apps(host);
		case "get-sale-campaign.php":
			return saleCampaign(p);
		}

		Account a = account(p);
		if (a == null)
			return error("not logged in", 0);
		switch (endpoint) {
		case "get-main-menu-info.php":
			return mainMenuInfo(a, host);
		case "get-user-clues.php":
			return ok().put("reveal_clues", a.clues).toString();
		case "use-reveal-clue.php":
			return useRevealClue(a, p);
		case "get-level.php":
			return level(a, levels.get(base64Id(p)), host);
		case "get-daily-level.php":
			return level(a, dailyLevel(base64Id(p)), host);
		case "save-level-results.php":
			return saveLevelResults(a, p, host);
		case "save-daily-level-results.php":
			if (dailyLevel(base64Id(p)) == null)
				return error("unknown level", 1);
			a.dailyCompleted.add(base64Id(p));
			return ok().toString();
		case "exists-daily-level.php":
			return existsDailyLevel(a, host);
		case "get-categories.php":
			return categories(a, host);
		case "get-levels.php":
			return levels(a, p, host);
		case "get-reward.php":
			return reward(a, p, host);
		case "get-rewards.php":
			JSONArray data = new JSONArray();
			for (long id : rewards.keySet())
				data.put(rewardJson(a, id, host));
			return ok().put("data", data).toString();
		case "get-wiap-status.php":
			if (a.unseenRewards.isEmpty())
				return error("nothing new", 7);
			return ok().put("data", rewardJson(a, a.unseenRewards.remove(0), host)).toString();
		case "get-toplist.php":
			return toplist(accounts.values(), p, host);
		case "get-friend-toplist.php":
			return toplist(friends(a, p, true), p, host);
		case "get-passed-friends.php":
			return passedFriend(a, p);
		case "get-level-statistics.php":
			return levelStatistics(a, Long.parseLong(p.get("lid")));
		case "save-facebook-user.php":
			Account other = byFacebookId(p.get("fb_id"));
			if (p.get("fb_id") == null || (other != null && other != a))
				return error("facebook user belongs to another account", 2);
			setFacebookUser(a, p);
			return ok().toString();
		case "logout-facebook.php":
			a.facebookId = null;
			return ok().toString();
		case "get-popups.php":
			return popup(a, p);
		case "click-popup.php":
			return clickPopup(a, p);
		case "get-invite-clues.php":
			if (p.get("t") == null || !a.sharedFor.add(p.get("t")))
				return error("clues already received for this network", 2);
			a.clues += seed.getInt("invite_clues");
			return ok().put("boosters", seed.getInt("invite_clues")).toString();
		case "log-purchase-android.php":
			return logPurchase(a, p);
		case "offerwall-rewarded.php":
			a.clues += Long.parseLong(p.get("a"));
			return ok().toString();
		case "video-rewarded.php":
			a.clues += seed.getInt("video_clues");
			return ok().toString();
		case "log-activity.php":
			return logActivity(a);
		case "get-avatar.php":
			JSONObject avatar = ok().put("current_gender", a.gender);
			for (int i = 0; i < AVATAR_TYPES.length; i++)
				avatar.put(AVATAR_TYPES[i].toLowerCase() + "_id", a.avatar[i]);
			return avatar.toString();
		case "get-avatar-items.php":
			return avatarItems(p);
		case "save-avatar.php":
			return saveAvatar(a, p);
		}
		return null;
	}

	// Accounts and sign-in

	private Account newAccount(String username) throws JSONException {
		Account a = new Account();
		a.id = ++lastAccountId;
		a.username = username;
		a.clues = seed.getLong("start_clues");
		for (int i = 0; i < AVATAR_TYPES.length; i++)
			a.avatar[i] = seed.getJSONObject("avatar_items").getJSONObject(a.gender).getJSONArray(AVATAR_TYPES[i]).getLong(0);
		accounts.put(a.id, a);
		return a;
	}

	private Account account(Map<String, String> p) {
		Long id = installations.get(p.get("installation_id"));
		return id == null ? null : accounts.get(id);
	}

	private String link(Map<String, String> p, Account a) throws JSONException {
		if (p.get("installation_id") == null)
			return error("installation_id missing", 1);
		installations.put(p.get("installation_id"), a.id);
		return ok().put("user_id", a.id).toString();
	}

	private Account byEmail(String email) {
		for (Account a : accounts.values())
			if (a.email != null && a.email.equalsIgnoreCase(email))
				return a;
		return null;
	}

	private Account byUsername(String username) {
		for (Account a : accounts.values())
			if (a.username.equalsIgnoreCase(username))
				return a;
		return null;
	}

	private Account byFacebookId(String facebookId) {
		for (Account a : accounts.values())
			if (a.facebookId != null && a.facebookId.equals(facebookId))
				return a;
		return null;
	}

	private String createAccount(Map<String, String> p) throws JSONException {
		String username = p.get("username");
		String email = p.get("email");
		if (isEmpty(username) || isEmpty(p.get("password")))
			return error("username and password are needed", 1);
		if (!isEmpty(email) && byEmail(email) != null)
			return error("email taken", 2);
		if (byUsername(username) != null)
			return error("username taken", 3);
		Account a = newAccount(username);
		a.password = p.get("password");
		a.email = isEmpty(email) ? null : email;
		if (!isEmpty(p.get("current_locale")))
			a.locale = p.get("current_locale");
		return link(p, a);
	}

	private String loginAccount(Map<String, String> p) throws JSONException {
		String login = p.get("email");
		Account a = byEmail(login);
		if (a == null)
			a = byUsername(login);
		if (a == null || a.password == null || !a.password.equals(p.get("password")))
			return error("wrong username, email or password", 1);
		return link(p, a);
	}

	private String loginFacebook(Map<String, String> p) throws JSONException {
		if (isEmpty(p.get("fb_id")))
			return error("fb_id missing", 1);
		Account a = byFacebookId(p.get("fb_id"));
		if (a == null) {
			String name = isEmpty(p.get("fn")) ? "Player" : p.get("fn");
			String username = name;
			for (int i = 2; byUsername(username) != null; i++)
				username = name + i;
			a = newAccount(username);
			if (!isEmpty(p.get("e")) && byEmail(p.get("e")) == null)
				a.email = p.get("e");
			setFacebookUser(a, p);
		}
		return link(p, a);
	}

	// Connecting Facebook grants the Facebook reward once; get-wiap-status announces it.
	private void setFacebookUser(Account a, Map<String, String> p) throws JSONException {
		a.facebookId = p.get("fb_id");
		a.firstname = p.get("fn");
		a.lastname = p.get("ln");
		long rewardId = seed.getJSONObject("facebook_reward").getLong("id");
		if (!a.rewards.contains(rewardId)) {
			a.rewards.add(rewardId);
			a.unseenRewards.add(rewardId);
		}
	}

	// Packs, levels and results

	private int completed(Account a, JSONObject category) throws JSONException {
		int count = 0;
		JSONArray categoryLevels = category.getJSONArray("levels");
		for (int i = 0; i < categoryLevels.length(); i++)
			if (a.results.containsKey(categoryLevels.getJSONObject(i).getLong("id")))
				count++;
		return count;
	}

	private boolean unlocked(Account a, int categoryIndex) throws JSONException {
		if (categoryIndex == 0 || a.unlockedCategories.contains(categories.get(categoryIndex).getLong("id")))
			return true;
		JSONObject previous = categories.get(categoryIndex - 1);
		return completed(a, previous) == previous.getJSONArray("levels").length();
	}

	private String categories(Account a, String host) throws JSONException {
		JSONArray data = new JSONArray();
		for (int i = 0; i < categories.size(); i++) {
			JSONObject category = categories.get(i);
			long rewardId = category.getJSONObject("reward").getLong("id");
			boolean unlocked = unlocked(a, i);
			data.put(new JSONObject()
				.put("id", category.getLong("id"))
				.put("name", category.getString("name"))
				.put("local_name", category.getJSONObject("local_name").optString(a.locale, null))
				.put("image_url", host + "category_image.php?c=" + category.getLong("id"))
				.put("levels", category.getJSONArray("levels").length())
				.put("user_completed_levels", completed(a, category))
				.put("unlocked", unlocked ? 1 : 0)
				.put("can_purchase", unlocked ? 0 : 1)
				.put("reward_id", rewardId)
				.put("reward_image_url", host + "reward_image.php?r=" + rewardId));
		}
		return ok().put("data", data).toString();
	}

	private String levels(Account a, Map<String, String> p, String host) throws JSONException {
		long categoryId = Long.parseLong(p.get("c"));
		for (JSONObject category : categories) {
			if (category.getLong("id") != categoryId)
				continue;
			JSONArray categoryLevels = category.getJSONArray("levels");
			JSONArray data = new JSONArray();
			for (int i = 0; i < categoryLevels.length(); i++) {
				JSONObject level = categoryLevels.getJSONObject(i);
				JSONArray words = level.getJSONArray("words");
				boolean completed = a.results.containsKey(level.getLong("id"));
				boolean unlocked = i == 0 || a.unlockedLevels.contains(level.getLong("id"))
					|| a.results.containsKey(categoryLevels.getJSONObject(i - 1).getLong("id"));
				boolean last = i == categoryLevels.length() - 1;
				data.put(new JSONObject()
					.put("id", level.getLong("id"))
					.put("letters", words.getString(0).length() + words.getString(1).length() + words.getString(2).length())
					.put("image_url", host + "level_image.php?l=" + level.getLong("id"))
					.put("user_completed", completed ? 1 : 0)
					.put("unlocked", unlocked ? 1 : 0)
					.put("can_purchase", unlocked || completed ? 0 : 1)
					// The pack's reward shows on its last level.
					.put("reward_image_url", last ? host + "reward_image.php?r=" + category.getJSONObject("reward").getLong("id") : JSONObject.NULL));
			}
			return ok().put("data", data).toString();
		}
		return error("unknown category", 1);
	}

	private JSONObject dailyLevel(long id) throws JSONException {
		JSONArray dailyLevels = seed.getJSONArray("daily_levels");
		for (int i = 0; i < dailyLevels.length(); i++)
			if (dailyLevels.getJSONObject(i).getLong("id") == id)
				return dailyLevels.getJSONObject(i);
		return null;
	}

	private String level(Account a, JSONObject level, String host) throws JSONException {
		if (level == null)
			return error("unknown level", 1);
		JSONArray words = level.getJSONArray("words");
		String image = levels.containsKey(level.getLong("id")) ? "level_image.php?l=" : "daily_image.php?l=";
		return ok().put("data", new JSONObject()
			.put("image_url", host + image + level.getLong("id"))
			.put("word1", words.getString(0))
			.put("word2", words.getString(1))
			.put("word3", words.getString(2))
			.put("allow_ads", a.purchased.contains("wiap2_adfree") ? 0 : 1)
			.put("super_purchase_active", superPurchaseActive(a) ? 1 : 0)).toString();
	}

	private String useRevealClue(Account a, Map<String, String> p) throws JSONException {
		long id = Long.parseLong(p.get("lid"));
		if (!levels.containsKey(id) && dailyLevel(id) == null)
			return error("unknown level", 1);
		if (a.clues <= 0)
			return error("no clues left", 4);
		a.clues--;
		return ok().put("reveal_clues", a.clues).toString();
	}

	/**
	 * Records the first result of a level. Replies the next level of its pack, or all_completed when
	 * the pack is done; the pack's reward is then granted by get-reward.php.
	 */
	private String saveLevelResults(Account a, Map<String, String> p, String host) throws JSONException {
		long id = base64Id(p);
		JSONObject category = levelCategory.get(id);
		if (category == null)
			return error("unknown level", 1);
		if (!a.results.containsKey(id))
			a.results.put(id, new long[] { number(p, "t"), number(p, "m"), number(p, "c"), System.currentTimeMillis() });

		JSONObject reply = ok();
		JSONArray categoryLevels = category.getJSONArray("levels");
		if (completed(a, category) == categoryLevels.length()) {
			reply.put("all_completed", 1);
		}
		else {
			int index = 0;
			while (categoryLevels.getJSONObject(index).getLong("id") != id)
				index++;
			for (int i = 1; i < categoryLevels.length(); i++) {
				long next = categoryLevels.getJSONObject((index + i) % categoryLevels.length()).getLong("id");
				if (!a.results.containsKey(next)) {
					reply.put("next_level_id", next);
					break;
				}
			}
		}
		return reply.toString();
	}

	private String levelStatistics(Account a, long id) throws JSONException {
		long[] mine = a.results.get(id);
		if (mine == null)
			return error("level not completed", 1);
		long completes = 0, time = 0, moves = 0, clues = 0;
		for (Account other : accounts.values()) {
			long[] r = other.results.get(id);
			if (r != null) {
				completes++;
				time += r[0];
				moves += r[1];
				clues += r[2];
			}
		}
		return ok().put("data", new JSONObject()
			.put("completes", completes)
			.put("average_time", time / completes)
			.put("average_moves", moves / completes)
			.put("average_clues", clues / completes)
			.put("your_time", mine[0])
			.put("your_moves", mine[1])
			.put("your_clues", mine[2])).toString();
	}

	private String existsDailyLevel(Account a, String host) throws JSONException {
		JSONArray dailyLevels = seed.getJSONArray("daily_levels");
		JSONObject daily = dailyLevels.getJSONObject((int)(today() % dailyLevels.length()));
		long id = daily.getLong("id");
		if (a.dailyCompleted.contains(id))
			return ok().put("exists", 0).toString();
		return ok()
			.put("exists", 1)
			.put("level_id", id)
			.put("level_description", daily.getString("description"))
			.put("level_description_image_url", host + "daily_image.php?l=" + id).toString();
	}

	// Rewards

	private JSONObject rewardJson(Account a, long id, String host) throws JSONException {
		JSONObject reward = rewards.get(id);
		return new JSONObject()
			.put("id", id)
			.put("name", reward.getString("name"))
			.put("image_url", host + "reward_image.php?r=" + id)
			.put("received", a.rewards.contains(id) ? 1 : 0)
			.put("level_category_name", reward.getString("level_category_name"));
	}

	// Code 3: already received; the app then records it as received.
	private String reward(Account a, Map<String, String> p, String host) throws JSONException {
		long categoryId = Long.parseLong(p.get("c"));
		long rewardId = Long.parseLong(p.get("r"));
		for (JSONObject category : categories) {
			if (category.getLong("id") != categoryId || category.getJSONObject("reward").getLong("id") != rewardId)
				continue;
			if (a.rewards.contains(rewardId))
				return error("reward already received", 3);
			if (completed(a, category) < category.getJSONArray("levels").length())
				return error("pack not completed", 2);
			a.rewards.add(rewardId);
			return ok().put("data", rewardJson(a, rewardId, host)).toString();
		}
		return error("unknown reward", 1);
	}

	// Toplists: most completed levels first; ties go to the earlier last completion, then the older account.

	private List<Account> ranking(Collection<Account> players, final long before) {
		List<Account> ranking = new ArrayList<Account>(players);
		Collections.sort(ranking, new Comparator<Account>() {
			@Override
			public int compare(Account x, Account y) {
				long[] xs = completions(x, before), ys = completions(y, before);
				if (xs[0] != ys[0])
					return Long.compare(ys[0], xs[0]);
				if (xs[1] != ys[1])
					return Long.compare(xs[1], ys[1]);
				return Long.compare(x.id, y.id);
			}
		});
		return ranking;
	}

	// {count, time of the last} of the completions before a time
	private static long[] completions(Account a, long before) {
		long[] counted = new long[2];
		for (long[] r : a.results.values()) {
			if (r[3] < before) {
				counted[0]++;
				counted[1] = Math.max(counted[1], r[3]);
			}
		}
		return counted;
	}

	private List<Account> friends(Account a, Map<String, String> p, boolean withSelf) throws JSONException {
		JSONArray ids = new JSONArray(p.containsKey("f") ? p.get("f") : "[]");
		List<Account> friends = new ArrayList<Account>();
		if (withSelf)
			friends.add(a);
		for (int i = 0; i < ids.length(); i++) {
			Account friend = byFacebookId(ids.getString(i));
			if (friend != null && friend != a)
				friends.add(friend);
		}
		return friends;
	}

	// Trend compares the position now with the one the completions of a day ago gave.
	private String toplist(Collection<Account> players, Map<String, String> p, String host) throws JSONException {
		List<Account> now = ranking(players, Long.MAX_VALUE);
		List<Account> dayAgo = ranking(players, System.currentTimeMillis() - 24 * 3600000L);
		int offset = p.containsKey("o") ? Integer.parseInt(p.get("o")) : 0;
		int count = p.containsKey("c") ? Integer.parseInt(p.get("c")) : 10;
		JSONArray data = new JSONArray();
		for (int i = offset; i < now.size() && i < offset + count; i++) {
			Account player = now.get(i);
			int before = dayAgo.indexOf(player);
			data.put(new JSONObject()
				.put("id", player.id)
				.put("position", i + 1)
				.put("username", player.username)
				.put("completes", player.results.size())
				.put("trend", before > i ? "UP" : before < i ? "DOWN" : "SAME")
				.put("image_url", host + "reward_image.php?r=" + (player.rewards.isEmpty() ? 0 : player.rewards.get(player.rewards.size() - 1))));
		}
		return ok().put("data", data).toString();
	}

	// A friend is passed when the player's last completion took them one above the friend's count.
	private String passedFriend(Account a, Map<String, String> p) throws JSONException {
		for (Account friend : friends(a, p, false)) {
			if (friend.results.size() == a.results.size() - 1 && a.passedFriends.add(friend.id)) {
				return ok().put("data", new JSONObject()
					.put("facebook_id", friend.facebookId)
					.put("username", friend.username)
					.put("firstname", friend.firstname != null ? friend.firstname : friend.username)
					.put("completes", friend.results.size())).toString();
			}
		}
		return ok().toString();
	}

	// Main menu

	private String mainMenuInfo(Account a, String host) throws JSONException {
		// The next pack is the first one not completed (the last one when all are).
		JSONObject next = categories.get(categories.size() - 1);
		for (JSONObject category : categories) {
			if (completed(a, category) < category.getJSONArray("levels").length()) {
				next = category;
				break;
			}
		}
		JSONArray toplist = new JSONArray();
		List<Account> ranking = ranking(accounts.values(), Long.MAX_VALUE);
		for (int i = 0; i < ranking.size() && i < 4; i++)
			toplist.put(new JSONObject()
				.put("position", i + 1)
				.put("username", ranking.get(i).username)
				.put("user_id", ranking.get(i).id));
		long lastReward = a.rewards.isEmpty() ? 0 : a.rewards.get(a.rewards.size() - 1);
		long superPurchaseId = seed.getLong("super_purchase_id");

		return ok().put("data", new JSONObject()
			.put("next_level", new JSONObject()
				.put("name", next.getJSONObject("local_name").optString(a.locale, next.getString("name")))
				.put("image_url", host + "category_image.php?c=" + next.getLong("id"))
				.put("user_completed", completed(a, next))
				.put("levels", next.getJSONArray("levels").length()))
			.put("clues", a.clues)
			.put("user_completed", a.results.size())
			.put("username", a.username)
			.put("reward_title", lastReward == 0 ? "" : rewards.get(lastReward).getString("name"))
			.put("reward_image", lastReward == 0 ? "" : host + "reward_image.php?r=" + lastReward)
			.put("my_user_facebook_connected", a.facebookId != null ? 1 : 0)
			.put("toplist", toplist)
			.put("my_toplist_position", String.valueOf(ranking.indexOf(a) + 1))
			.put("my_user_id", a.id)
			.put("super_purchase_id", superPurchaseId)
			.put("super_purchase_active", superPurchaseActive(a) ? 1 : 0)
			.put("has_statistics", a.purchased.contains("wiap2_statistics") ? 1 : 0)
			.put("has_adfree", a.purchased.contains("wiap2_adfree") ? 1 : 0)
			.put("block_help", a.blockHelp ? 1 : 0)).toString();
	}

	private boolean superPurchaseActive(Account a) throws JSONException {
		JSONObject product = product(null, seed.getLong("super_purchase_id"));
		return product != null && !a.purchased.contains(product.getString("sku"));
	}

	private JSONObject product(String sku, long id) throws JSONException {
		JSONArray products = seed.getJSONArray("store_products");
		for (int i = 0; i < products.length(); i++)
			if (products.getJSONObject(i).getString("sku").equals(sku) || products.getJSONObject(i).getLong("id") == id)
				return products.getJSONObject(i);
		return null;
	}

	private String popup(Account a, Map<String, String> p) throws JSONException {
		long completedLevels = number(p, "cl");
		JSONArray popups = seed.getJSONArray("popups");
		for (int i = 0; i < popups.length(); i++) {
			JSONObject popup = popups.getJSONObject(i);
			if (completedLevels >= popup.getLong("min_completed_levels") && !a.clickedPopups.contains(popup.getLong("id")))
				return ok().put("data", new JSONObject()
					.put("popup_key", popup.getString("key"))
					.put("title", popup.getString("title"))
					.put("text", popup.getString("text"))
					.put("yes_button_text", popup.getString("yes_button_text"))
					.put("no_button_text", popup.getString("no_button_text"))
					.put("popup_id", popup.getLong("id"))).toString();
		}
		return ok().toString();
	}

	private String clickPopup(Account a, Map<String, String> p) throws JSONException {
		JSONArray popups = seed.getJSONArray("popups");
		for (int i = 0; i < popups.length(); i++) {
			JSONObject popup = popups.getJSONObject(i);
			if (String.valueOf(popup.getLong("id")).equals(p.get("p"))) {
				a.clickedPopups.add(popup.getLong("id"));
				return ok().put("target", popup.getString("target")).toString();
			}
		}
		return error("unknown popup", 1);
	}

	// Day N (1..7) of the visit streak; a missed day starts over at day 1.
	private String logActivity(Account a) throws JSONException {
		long day = today();
		if (a.lastVisitDay == day)
			return ok().put("daily_reward", JSONObject.NULL).toString();
		a.visitDay = a.lastVisitDay == day - 1 ? a.visitDay % 7 + 1 : 1;
		a.lastVisitDay = day;
		JSONArray amounts = seed.getJSONArray("daily_rewards");
		a.clues += amounts.getLong(a.visitDay - 1);
		JSONObject rewardsByDay = new JSONObject();
		for (int i = 0; i < amounts.length(); i++)
			rewardsByDay.put(String.valueOf(i + 1), String.valueOf(amounts.getLong(i)));
		return ok().put("daily_reward", new JSONObject().put("received_day", a.visitDay).put("rewards", rewardsByDay)).toString();
	}

	// Purchases: cc clues (else the store product's), the unlocked pack or level, and the SKU itself.
	private String logPurchase(Account a, Map<String, String> p) throws JSONException {
		String sku = p.get("p");
		if (isEmpty(sku))
			return error("sku missing", 1);
		a.purchased.add(sku);
		JSONObject product = product(sku, -1);
		if (p.containsKey("cc"))
			a.clues += Long.parseLong(p.get("cc"));
		else if (product != null)
			a.clues += product.getLong("clues");
		if (p.containsKey("category_id"))
			a.unlockedCategories.add(Long.parseLong(p.get("category_id")));
		if (p.containsKey("level_id"))
			a.unlockedLevels.add(Long.parseLong(p.get("level_id")));
		events.add("purchase " + sku + " by " + a.username);
		return ok().toString();
	}

	// Avatar

	private String avatarItems(Map<String, String> p) throws JSONException {
		JSONObject items = seed.getJSONObject("avatar_items").optJSONObject(String.valueOf(p.get("t")));
		if (items == null)
			return error("unknown gender", 1);
		JSONObject reply = ok();
		for (String type : AVATAR_TYPES) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < items.getJSONArray(type).length(); i++)
				list.put(new JSONObject()
					.put("id", items.getJSONArray(type).getLong(i))
					.put("path", "/item_image.php?id=" + items.getJSONArray(type).getLong(i)));
			reply.put(type, list);
		}
		return reply.toString();
	}

	// The gender follows the chosen items; 0 or -1 means none chosen.
	private String saveAvatar(Account a, Map<String, String> p) throws JSONException {
		long[] avatar = new long[5];
		String gender = null;
		for (int i = 0; i < AVATAR_TYPES.length; i++) {
			avatar[i] = number(p, AVATAR_TYPES[i].toLowerCase() + "_id");
			if (avatar[i] > 0 && !avatarItemGender.containsKey(avatar[i]))
				return error("unknown item", 1);
			if (avatar[i] > 0 && gender == null)
				gender = avatarItemGender.get(avatar[i]);
		}
		a.avatar = avatar;
		if (gender != null)
			a.gender = gender;
		return ok().toString();
	}

	// Public content

	private String helps(Map<String, String> p) throws JSONException {
		JSONArray data = new JSONArray();
		JSONArray helps = seed.getJSONArray("helps");
		for (int i = 0; i < helps.length(); i++) {
			JSONObject help = helps.getJSONObject(i);
			if (help.getString("locale").equals(locale(p)))
				data.put(new JSONObject()
					.put("id", help.getLong("id"))
					.put("title", help.getString("title"))
					.put("short_description", help.getString("short_description")));
		}
		return ok().put("data", data).toString();
	}

	private String help(Map<String, String> p) throws JSONException {
		JSONArray helps = seed.getJSONArray("helps");
		for (int i = 0; i < helps.length(); i++) {
			JSONObject help = helps.getJSONObject(i);
			if (String.valueOf(help.getLong("id")).equals(p.get("h")))
				return ok().put("data", new JSONObject()
					.put("title", help.getString("title"))
					.put("description", help.getString("description"))).toString();
		}
		return error("unknown help", 1);
	}

	// The linked account's language, English otherwise (and for languages without articles).
	private String locale(Map<String, String> p) throws JSONException {
		Account a = account(p);
		JSONArray helps = seed.getJSONArray("helps");
		for (int i = 0; a != null && i < helps.length(); i++)
			if (helps.getJSONObject(i).getString("locale").equals(a.locale))
				return a.locale;
		return "en";
	}

	private String apps(String host) throws JSONException {
		JSONArray apps = seed.getJSONArray("apps");
		JSONArray reply = new JSONArray();
		for (int i = 0; i < apps.length(); i++)
			reply.put(new JSONObject()
				.put("name", apps.getJSONObject(i).getString("name"))
				.put("image", host + "app_image.php?a=" + i)
				.put("url", apps.getJSONObject(i).getString("url")));
		return reply.toString();
	}

	private String saleCampaign(Map<String, String> p) throws JSONException {
		JSONObject campaign = seed.getJSONObject("sale_campaign");
		if (number(p, "completed_levels") < campaign.getLong("min_completed_levels") || System.currentTimeMillis() > campaignEnds)
			return new JSONObject().put("data", JSONObject.NULL).toString();
		return new JSONObject().put("data", new JSONObject()
			.put("campaign_path", campaign.getString("campaign_path"))
			.put("android_sku", campaign.getString("android_sku"))
			.put("ends", campaignEnds)
			.put("step_id", campaign.getLong("step_id"))
			.put("app_extra", campaign.getJSONObject("app_extra").toString())).toString();
	}

	// Helpers

	// Days since 1970; the System property gameserver.day_offset moves the server's today.
	private static long today() {
		return LocalDate.now().toEpochDay() + Long.getLong("gameserver.day_offset", 0);
	}

	// lid as Base64 of the decimal level id
	private static long base64Id(Map<String, String> p) {
		return Long.parseLong(new String(Base64.getMimeDecoder().decode(p.get("lid")), StandardCharsets.UTF_8).trim());
	}

	private static long number(Map<String, String> p, String name) {
		return isEmpty(p.get(name)) ? 0 : Long.parseLong(p.get(name));
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("success", 1);
	}

	private static String error(String message, int code) throws JSONException {
		return new JSONObject().put("error", message).put("code", code).toString();
	}
}
