package welvetra.whitelabeled.xxx.utils;

/**
 * The user's gender; getGender() is the text Preferences stores for it.
 */
public enum Gender {

    /**
     * Changing a text here stops values stored under the old text from matching.
     */
    MALE("male"), FEMALE("female");

    private String gender;

    Gender(String gender) {
        this.gender = gender;
    }

    public String getGender() {
        return gender;
    }
}
