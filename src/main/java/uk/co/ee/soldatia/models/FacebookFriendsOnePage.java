/*
 * Holds one page of Facebook friends as circle members, together with the link for fetching the
 * following page.
 */
package uk.co.ee.soldatia.models;

import java.util.List;

public class FacebookFriendsOnePage {
    private List<CircleMember> mMembers;
    private String mNextPageLink;

    public List<CircleMember> getMembers() {
        return mMembers;
    }

    public void setMembers(List<CircleMember> members) {
        this.mMembers = members;
    }

    public String getNextPageLink() {
        return mNextPageLink;
    }

    public void setNextPageLink(String nextPageLink) {
        this.mNextPageLink = nextPageLink;
    }
}
