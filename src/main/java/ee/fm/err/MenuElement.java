package ee.fm.err;

// One entry of the channel menu; Gson fills it from the menu API's JSON
public class MenuElement {
    private String name;
    private String url;

    public MenuElement(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
