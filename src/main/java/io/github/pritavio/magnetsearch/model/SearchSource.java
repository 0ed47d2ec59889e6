/*
 * Mutable holder for one source's name, URL, status, pro requirement and enabled flag. Name, URL
 * and needPro are fixed at construction, while status and enabled have setters and can change
 * later.
 */
package io.github.pritavio.magnetsearch.model;

/**
 * A search source as listed by SearchSourceListActivity: its name, the site URL probed for its
 * status, whether only the pro edition offers it, and whether the user enabled it.
 */
public class SearchSource {
    /**
     * NEED_PRO is a status value separate from the needPro flag; this class does not keep the two
     * in step.
     */
    public enum Status {
        WORK, NOT_WORK, TESTING, NEED_PRO
    }

    private String name;
    private String url;
    private Status status;
    private boolean needPro;
    private boolean enabled;

    public SearchSource(String name, String url, Status status, boolean needPro, boolean enabled) {
        this.name = name;
        this.url = url;
        this.status = status;
        this.needPro = needPro;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean isNeedPro() {
        return needPro;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
