package cn.alnetec.reColorfulMap.services.download;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** URL patterns, matched against the whole normalized URL, where {@code *} stands for any run of characters. */
public final class UrlWhitelist {
    private final List<Pattern> patterns;

    private UrlWhitelist(List<Pattern> patterns) {
        this.patterns = patterns;
    }

    /** An empty list allows nothing; a null or blank entry is refused. */
    public static UrlWhitelist compile(List<String> entries) {
        List<Pattern> patterns = new ArrayList<>();
        for (String entry : entries) {
            if (entry == null || entry.isBlank()) throw new IllegalArgumentException("Empty URL whitelist entry");
            StringBuilder regex = new StringBuilder();
            String[] parts = entry.trim().split("\\*", -1);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) regex.append(".*");
                regex.append(Pattern.quote(parts[i]));
            }
            patterns.add(Pattern.compile(regex.toString()));
        }
        return new UrlWhitelist(List.copyOf(patterns));
    }

    /**
     * Accepts only http and https URLs with a host and no user info; lowercases scheme and host, and drops a
     * default port and the fragment.
     */
    public static URI normalize(String url) {
        URI uri;
        try {
            uri = new URI(url == null ? "" : url.trim());
        } catch (URISyntaxException failure) {
            throw new IllegalArgumentException("Malformed URL: " + url, failure);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) throw new IllegalArgumentException("Only http and https URLs are allowed");
        if (uri.getHost() == null) throw new IllegalArgumentException("URL has no host");
        if (uri.getRawUserInfo() != null) throw new IllegalArgumentException("URL must not carry user info");
        int port = uri.getPort();
        if ((scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443)) port = -1;
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        return URI.create(scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + (port == -1 ? "" : ":" + port) + path + query);
    }

    public boolean allows(URI uri) {
        String text = uri.toString();
        return patterns.stream().anyMatch(pattern -> pattern.matcher(text).matches());
    }
}
