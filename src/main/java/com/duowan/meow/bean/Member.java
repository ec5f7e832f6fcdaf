/*
 * Serializable member profile with an id, nickname, location, photo and anchor flag. Its own
 * writeObject and readObject hooks write and read its serialized form field by field, instead of
 * using default field serialization.
 */
package com.duowan.meow.bean;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Member implements Serializable {

    private static final long serialVersionUID = 1L;

    private int memberId;
    private String nickname;
    private String location;
    private String photo;
    private int isAnchor; //是否主唱

    public Member() {
    }

    /**
     * Leaves memberId and isAnchor at their default of 0.
     */
    public Member(String nickname, String location, String photo) {
        this.nickname = nickname;
        this.location = location;
        this.photo = photo;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getIsAnchor() {
        return isAnchor;
    }

    public void setIsAnchor(int isAnchor) {
        this.isAnchor = isAnchor;
    }

    /**
     * Java serialization calls this hook. It writes the five fields in a fixed order: an int,
     * three string objects, then another int.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(memberId);
        out.writeObject(nickname);
        out.writeObject(location);
        out.writeObject(photo);
        out.writeInt(isAnchor);
    }

    /**
     * Reads the fields back in exactly the order writeObject wrote them; reordering either method
     * alone corrupts every field after the change.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        memberId = in.readInt();
        nickname = (String) in.readObject();
        location = (String) in.readObject();
        photo = (String) in.readObject();
        isAnchor = in.readInt();
    }
}
