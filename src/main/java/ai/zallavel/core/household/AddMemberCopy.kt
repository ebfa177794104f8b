/*
 * Holds every string the add-a-member flow shows, as constants for fixed text and small functions
 * where a value is filled in. The titles follow the flow's steps: naming the member, the Plex
 * step, the Jellyfin step, confirmation and the finished screen. Only inviteRefusal reads state:
 * it takes a HouseholdStanding and returns either null or the no-seats message.
 */
package ai.zallavel.core.household

/**
 * The wording in the add-a-member flow, in one place.
 */
object AddMemberCopy {
    /**
     * inviteRefusal returns this both when the standing is null and when canCreateInvite is false,
     * because the `== true` comparison treats a missing standing as a refusal.
     */
    const val NO_MEMBER_SEATS = "Your plan has no member spots. Members come with the Household plan."
    /** Why an invite can't be created, or null when the standing allows one. */
    fun inviteRefusal(standing: HouseholdStanding?): String? =
        if (standing?.canCreateInvite == true) null else NO_MEMBER_SEATS

    const val NAME_TITLE = "Add a Household Member"
    const val NAME_BODY = "Give your new member a name. This shows on items they add to the watchlist."
    const val NAME_LABEL = "Display Name"
    const val NAME_PLACEHOLDER = "Enter a name"
    const val NAME_FOOTNOTE = "You can change this anytime from the household settings."

    const val PLEX_TITLE = "Share Your Plex Library"
    const val PLEX_BODY = "Enter their email to send a Plex library invite."
    /** Lead of the Plex body when the server name is known; the name and a full stop follow. */
    const val PLEX_BODY_SERVER_LEAD =
        "Enter their email to send a Plex invite. They'll get access to your full library on "

    /**
     * A null, empty or whitespace-only server name falls back to the generic PLEX_BODY. Otherwise
     * the name is appended to the lead, so "Den" yields a body ending "full library on Den."
     */
    fun plexBody(serverName: String?): String =
        if (serverName.isNullOrBlank()) PLEX_BODY
        else "$PLEX_BODY_SERVER_LEAD$serverName."
    const val PLEX_LABEL = "Email Address"
    const val PLEX_NOTE = "They don't need an existing Plex account. Plex will email them an invite."
    const val PLEX_SKIP = "Add without linking a Plex account"
    const val PLEX_LINKED = "Linked: removing them from your household later removes their Plex access too."
    const val PLEX_UNLINKED =
        "Not linked: removing them from your household later leaves their Plex access alone. " +
            "You can link their Plex account later from your household list."

    const val PLEX_UNAVAILABLE =
        "Plex is not available on this device, so this member is not linked to a Plex account."

    /**
     * The error text follows the colon unchanged, with nothing trimmed or reworded.
     */
    fun inviteFailed(error: String): String = "Failed to create invite: $error"

    fun shareLine(name: String): String = "Share this invite with $name. Opening the link asks them to confirm before they join."

    fun plexInviteSent(email: String): String = "Plex invite sent to $email"

    const val JELLYFIN_TITLE = "Their Jellyfin User"
    const val JELLYFIN_BODY =
        "ZallaVel creates their own Jellyfin user, with your libraries and nothing else. " +
            "No password: they sign in to Swiftfin on their iPhone with Quick Connect, and your PC approves it."
    const val JELLYFIN_SKIP = "Add without a Jellyfin user"
    const val JELLYFIN_LINKED = "Linked: removing them from your household later disables their Jellyfin user."
    const val JELLYFIN_UNLINKED =
        "No Jellyfin user: they can use ZallaVel but not watch in Jellyfin. " +
            "You can give them one later from your household list."
    const val JELLYFIN_NEXT_STEPS =
        "Once they have joined: install Swiftfin on their iPhone, add your server, " +
            "choose Quick Connect, and type the code it shows into ZallaVel under Settings > Jellyfin."

    const val CONFIRM_TITLE = "Ready to Add Member"
    const val DONE_TITLE = "Member Added!"

    fun inviteLink(code: String): String = "https://api.invites.example/invite/$code"

    /**
     * Builds on inviteLink, so for a given code the message and a link copied on its own carry the
     * same URL. The code is inserted as given.
     */
    fun shareMessage(code: String): String =
        "Join my ZallaVel household, so we can share watchlists and requests together! ${inviteLink(code)}"
}
