package be.tallenex.vaadincommon.core.data;

/**
 * A session's membership status together with the user's active flag.
 */
public record SessionMembershipRow(MembershipStatus status, Boolean userActive) {

	/**
	 * Both conditions must hold, and a null status never qualifies.
	 */
	public boolean mayStayLoggedIn() {
		return status == MembershipStatus.ACTIVE && User.isLoginEnabled(userActive);
	}

}
