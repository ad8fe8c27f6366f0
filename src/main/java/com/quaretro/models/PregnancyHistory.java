/*
 * Holds one past pregnancy record as public fields with bean-style accessors. The @Parcel
 * annotation lets the Parceler library move it through PregnancyHistory$$Parcelable, which reads
 * and writes these fields directly rather than through the accessors.
 */
package com.quaretro.models;

import org.parceler.Parcel;

@Parcel
public class PregnancyHistory extends BaseModel {

    public String outcome;
    public String key;
    public String other;

    /**
     * The ints and the double default to 0 and the strings to null when nothing has set them, and
     * the parcel wrapper copies them as they are.
     */
    public int pregnancy_num;
    public int gestation_age;
    public int age_of_the_baby;

    public String mode_of_delivery;
    public String mode_of_conception;
    public long happened_at;
    public String known_causes;

    public double weight_of_the_baby;

    /**
     * The no-argument constructor is required because the parcel reader creates an empty instance
     * with it before filling in the fields.
     */
    public PregnancyHistory() {
    }

    public int getPregnancy_num() {
        return pregnancy_num;
    }

    public void setPregnancy_num(int pregnancy_num) {
        this.pregnancy_num = pregnancy_num;
    }

    /**
     * Here the accessor names differ from the fields: getGest_age and setGest_age use
     * gestation_age, and getBaby_wt and setBaby_wt use weight_of_the_baby.
     */
    public int getGest_age() {
        return gestation_age;
    }

    public void setGest_age(int gest_age) {
        this.gestation_age = gest_age;
    }

    public double getBaby_wt() {
        return weight_of_the_baby;
    }

    public void setBaby_wt(double baby_wt) {
        this.weight_of_the_baby = baby_wt;
    }

    public String getOutcome() {
        return outcome;
    }

    public void setOutcome(String outcome) {
        this.outcome = outcome;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public int getAge_of_the_baby() {
        return age_of_the_baby;
    }

    public void setAge_of_the_baby(int age) {
        this.age_of_the_baby = age;
    }

    public String getMode_of_conception() {
        return mode_of_conception;
    }

    public void setMode_of_conception(String mode_of_conception) {
        this.mode_of_conception = mode_of_conception;
    }

    public String getMode_of_delivery() {
        return mode_of_delivery;
    }

    public void setMode_of_delivery(String mode_of_delivery) {
        this.mode_of_delivery = mode_of_delivery;
    }

    public String getKnown_causes() {
        return known_causes;
    }

    public void setKnown_causes(String known_causes) {
        this.known_causes = known_causes;
    }

    public long getHappened_at() {
        return happened_at;
    }

    public void setHappened_at(long happened_at) {
        this.happened_at = happened_at;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
