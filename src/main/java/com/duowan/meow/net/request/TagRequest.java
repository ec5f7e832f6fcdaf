/*
 * Fetches the tag list and keeps it cached for one day.
 */
package com.duowan.meow.net.request;

import com.duowan.meow.bean.Respond;
import com.duowan.meow.bean.Tag;
import com.duowan.mobile.netroid.Listener;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.type.TypeReference;

public class TagRequest extends BasicRequest<List<Tag>> {

    public TagRequest(String url, Listener<List<Tag>> listener) {
        super(url, listener);
        setCacheExpireTime(TimeUnit.DAYS, 1);
    }

    @Override
    protected List<Tag> convert(Respond respond) {
        // The anonymous TypeReference keeps the List<Tag> element type for Jackson, which a plain
        // class literal would lose.
        return respond.convert(new TypeReference<List<Tag>>() {
        });
    }

}
