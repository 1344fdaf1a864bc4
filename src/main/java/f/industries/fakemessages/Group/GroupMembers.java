/*
 * Holds one group's members as GroupInfo entries in a SparseArray keyed by member id.
 */
package f.industries.fakemessages.Group;

import android.util.SparseArray;

public class GroupMembers {
    public int groupId;
    public SparseArray<GroupInfo> members;

    public GroupMembers(int groupId) {
        this.groupId = groupId;
        this.members = new SparseArray<>();
    }

    /**
     * indexOfKey returns a negative value for a missing id, so an unknown member gives null.
     */
    public GroupInfo getMember(int memberId) {
        if (this.members.indexOfKey(memberId) > -1) {
            return this.members.get(memberId);
        }
        return null;
    }
}
