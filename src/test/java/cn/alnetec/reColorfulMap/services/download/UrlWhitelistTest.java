package cn.alnetec.reColorfulMap.services.download;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class UrlWhitelistTest {
    @Test
    void normalizeCanonicalisesHttpUrlsAndRefusesOthers() {
        assertEquals(URI.create("http://cdn.example.com/Img/A.png?size=2"),
                UrlWhitelist.normalize("  HTTP://CDN.Example.COM:80/Img/A.png?size=2#top "));
        assertEquals(URI.create("https://cdn.example.com/a.png"), UrlWhitelist.normalize("https://cdn.example.com:443/a.png"));
        assertEquals(URI.create("https://cdn.example.com:8443/a%20b.png"),
                UrlWhitelist.normalize("https://cdn.example.com:8443/a%20b.png"));
        assertEquals(URI.create("http://cdn.example.com:443"), UrlWhitelist.normalize("http://cdn.example.com:443"));
        for (String bad : new String[] { null, "", "ftp://cdn.example.com/a.png", "file:///etc/hosts", "cdn.example.com/a.png",
                "http:///a.png", "http://user:secret@cdn.example.com/a.png", "http://cdn example.com/a.png",
                "http://cdn.example.com/a b.png", "javascript:alert(1)" })
            assertThrows(IllegalArgumentException.class, () -> UrlWhitelist.normalize(bad), String.valueOf(bad));
    }

    @Test
    void patternsMatchTheWholeNormalizedUrl() {
        UrlWhitelist list = UrlWhitelist.compile(List.of(" https://cdn.example.com/* ", "http://img.example.org/fixed.png",
                "https://*.pics.example.net/*.png"));
        for (String allowed : new String[] { "https://cdn.example.com/a.png", "https://cdn.example.com/",
                "http://img.example.org/fixed.png", "https://a.b.pics.example.net/x/y.png" })
            assertTrue(list.allows(UrlWhitelist.normalize(allowed)), allowed);
        for (String refused : new String[] { "https://cdn.example.com.evil.org/a.png", "http://cdn.example.com/a.png",
                "https://cdnxexample.com/a.png", "http://img.example.org/fixed.png?x=1",
                "http://evil.org/?u=http://img.example.org/fixed.png", "https://a.pics.example.net/x.jpg" })
            assertFalse(list.allows(UrlWhitelist.normalize(refused)), refused);
        assertFalse(UrlWhitelist.compile(List.of()).allows(URI.create("https://cdn.example.com/a.png")));
        assertThrows(IllegalArgumentException.class, () -> UrlWhitelist.compile(List.of("https://cdn.example.com/*", "  ")));
        assertThrows(IllegalArgumentException.class, () -> UrlWhitelist.compile(Arrays.asList((String) null)));
    }
}
