package listeners;

/**
 * Answer of UsersList: the sub-user picked.
 */
public interface UserSelectListener {
    void onUserSelected(String userId, String userName);
}
