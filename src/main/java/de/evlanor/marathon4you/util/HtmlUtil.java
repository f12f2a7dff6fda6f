package de.evlanor.marathon4you.util;

public class HtmlUtil
{
	private static final String TitaniumOverhead = "javascript:web('";
	private static final String TitaniumImageOverhead = "#\" onclick=\"Ti.App.fireEvent('openGallery', ";

	public static String removeTitaniumOverhead(String content)
	{
		while (content.indexOf(TitaniumOverhead) != -1)
		{
			int start = content.indexOf(TitaniumOverhead);
			content = content.substring(0, start) + content.substring(start + TitaniumOverhead.length());
			// Searching from start finds the closing "')" of the same call, so
			// javascript:web('a.html') becomes a.html.
			start = content.indexOf("')", start);
			content = content.substring(0, start) + content.substring(start + 2);
		}
		return content.replace(TitaniumImageOverhead, "http://");
	}
}
