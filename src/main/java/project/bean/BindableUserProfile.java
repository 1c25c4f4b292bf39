/*
 * Plain serializable data holder for one player profile: an account type, a name, a long player
 * id, platform and premium-member levels, premium, delete and selection flags, a mark value and a
 * profile image held as a HeadInfo. Each field has one getter and one setter that read or write it
 * directly, with no checks and no defaults beyond Java's zero, false and null.
 */
package project.bean;

import java.io.Serializable;

public class BindableUserProfile implements Serializable {
    private int accountType;
    private boolean deleteFlag;
    /**
     * Backs isSelected and setSelected; under JavaBeans naming, bean tools see this as a property
     * called selected, not isSelected.
     */
    private boolean isSelected;
    private int mark;
    private String name;
    private int platformLevel;
    private long playerId;
    private boolean premium;
    private int premiumMemberLevel;
    /**
     * Held by reference: setProfileImage stores the caller's object and getProfileImage returns
     * that same object, so later changes to it show through this profile.
     */
    private HeadInfo profileImage;

    public int getAccountType() {
        return accountType;
    }

    public int getMark() {
        return mark;
    }

    public String getName() {
        return name;
    }

    public int getPlatformLevel() {
        return platformLevel;
    }

    public long getPlayerId() {
        return playerId;
    }

    public int getPremiumMemberLevel() {
        return premiumMemberLevel;
    }

    public HeadInfo getProfileImage() {
        return profileImage;
    }

    public boolean isDeleteFlag() {
        return deleteFlag;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setDeleteFlag(boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlatformLevel(int platformLevel) {
        this.platformLevel = platformLevel;
    }

    public void setPlayerId(long playerId) {
        this.playerId = playerId;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setPremiumMemberLevel(int premiumMemberLevel) {
        this.premiumMemberLevel = premiumMemberLevel;
    }

    public void setProfileImage(HeadInfo profileImage) {
        this.profileImage = profileImage;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
