/*
 * Mutable holder for a head frame string and a head icon string, each read and written through a
 * plain getter and setter with no checks.
 */
package project.bean;

public class HeadInfo {
    private String headFrame;
    private String headIcon;

    public String getHeadFrame() {
        return this.headFrame;
    }

    public String getHeadIcon() {
        return this.headIcon;
    }

    public void setHeadFrame(String headFrame) {
        this.headFrame = headFrame;
    }

    public void setHeadIcon(String headIcon) {
        this.headIcon = headIcon;
    }
}
