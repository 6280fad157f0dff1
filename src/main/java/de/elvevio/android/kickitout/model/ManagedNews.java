package de.elvevio.android.kickitout.model;

/**
 * The server managed news of the start screen: a text, the name of a drawable and a banner.
 */
public class ManagedNews {
	private String news;
	private String img;
	private String banner;

	public ManagedNews(String news, String img, String banner) {
		this.news = news;
		this.img = img;
		this.banner = banner;
	}

	public String getNews() {
		return news;
	}

	public String getImg() {
		return img;
	}

	public String getBanner() {
		return banner;
	}
}
