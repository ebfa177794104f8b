/*
 * Holds the full text of two legal documents as string constants, together with two sets that pick
 * out which of their lines are section headings and which are subheadings. Each set entry is a
 * whole line copied verbatim from one of the two texts, and the sets mix both documents without
 * saying which one a line came from. The strings and the sets therefore have to change together.
 * Rewording a heading in the text without the same change in its set leaves the two out of step,
 * and a set entry with no identical line in either text matches nothing.
 */
package ai.zallavel.core.legal

/**
 * The text of the Terms of Service and the Privacy Policy, with the lines
 * that are shown as headings and subheadings.
 */
object LegalDocumentText {

    /** Lines of the documents shown as section headings. */
    val headings = setOf(
            "1. Acceptance of terms",
            "1. Introduction",
            "10. Children\u2019s privacy",
            "10. iCloud and household features",
            "11. Data processing",
            "11. Your rights",
            "12. Data retention",
            "12. File modifications and automation",
            "13. Changes to this policy",
            "13. Disclaimer of warranties",
            "14. International users",
            "14. Limitation of liability",
            "15. Contact us",
            "15. Updates and modifications",
            "16. Termination",
            "17. Governing law",
            "18. Contact information",
            "2. Information we collect",
            "2. License grant",
            "3. How we use your information",
            "3. Use of the Software",
            "4. Data storage",
            "4. Subscriptions and billing",
            "5. Refund policy",
            "5. Service integrations",
            "6. Acceptable use of AI services",
            "6. Data security",
            "7. AI file identification",
            "7. Analytics",
            "8. Caching",
            "8. Intellectual property",
            "9. Third-party services",
            "9. iOS features",
        )

    /** Lines of the documents shown as subheadings. */
    val subheadings = setOf(
            "AI file identification (OpenAI):",
            "File name records:",
            "Information sent to third-party services (when you connect them):",
            "Information synced through your own iCloud (only your Apple ID can open it):",
            "Jellyfin:",
            "Local data (stored on your device only):",
            "MDBList:",
            "Messages you send us:",
            "On Mac and iPhone: the App Store",
            "On Windows: Paddle",
            "On our servers:",
            "On your devices and in your iCloud:",
            "Payments (Apple and Paddle):",
            "Plex Media Server:",
            "Radarr, Sonarr and Prowlarr:",
            "Sent to our servers in the United States:",
            "Support and waitlist messages:",
            "The Movie Database (TMDB):",
        )

    /**
     * The raw string begins with a newline and ends with an indented line holding only the closing
     * quotes. trimIndent drops both of these because they are blank, so the text starts at its
     * first line and has no trailing newline. Every other line already starts at column zero, so
     * the common indent is zero and no characters are removed. The line that opens each numbered
     * section, such as the one for section 4, must stay identical to its entry in headings. The
     * same holds for the two store lines in section 4 and their entries in subheadings.
     */
    val termsOfService = """
Last updated: November 13, 2026

1. Acceptance of terms

ZallaVel (“the Software”) is made by Brightfield Software Inc. (“we,” “our,” or “us”). These Terms of Service (“Terms”) are an agreement between you and us. By using the Software, you agree to them. If you do not agree, do not use the Software.

2. License grant

As long as you follow these Terms, Brightfield Software Inc. gives you a limited, non-exclusive, non-transferable license to use the Software for personal or commercial purposes.

3. Use of the Software

You agree to use the Software only for lawful purposes and as these Terms allow. You are responsible for:
• Maintaining the confidentiality of any API keys or credentials you configure within the Software
• Ensuring you have the legal right to rename, move, and organize any media files you process with the Software
• Complying with the terms of any third-party services you connect to through the Software

4. Subscriptions and billing

The Software offers optional subscription plans and one-time packs of extra household users. Who sells them, and where you manage them, depends on where you buy them.
• Prices may vary by region and may change
• Brightfield Software Inc. never sees or stores your card details

On Mac and iPhone: the App Store
• Apple handles all billing and payment for purchases made in the Mac and iPhone apps, including auto-renewal and cancellation, under Apple’s own terms
• You can manage or cancel a subscription at any time in your Apple ID settings
• Apple handles refunds for these purchases, at reportaproblem.apple.com

On Windows: Paddle
• Our order process is run by our online reseller Paddle.com, the Merchant of Record for every purchase made in the Windows app. Paddle charges your card, adds sales tax or VAT where it applies and sends the receipts, and its Buyer Terms apply to the purchase
• A subscription renews automatically at the end of each month or year, at the then-current price, until you cancel it
• To cancel, change your card or see your invoices, open Manage Plan in the Windows app and choose Manage Subscription, which opens Paddle’s customer portal
• Cancelling stops the next renewal, and your plan stays until the end of the period already paid
• A pack of extra household users is a one-time purchase and does not renew
• Refunds are covered by the Refund Policy in Section 5

5. Refund policy

This refund policy covers purchases made in the Windows app, which Paddle.com sells as our reseller and Merchant of Record. Purchases made through Apple’s App Store are refunded by Apple, at reportaproblem.apple.com.
• Ask within 14 days of any payment, including renewals, and we refund it in full, with no reason needed
• To ask, email support@app.example and include the email address on your receipt, reply to the receipt Paddle sent you, or find your order at paddle.net
• Paddle returns the money to the card or account you paid with, usually within 5 to 10 business days
• Refunding a subscription payment ends the plan that day. Cancelling instead keeps it until the paid period runs out
• Refunding a pack of extra household users removes those users
• Payments older than 14 days are not refunded, except where the law gives you a right to a refund

6. Acceptable use of AI services

The Software uses AI to identify your files. Renames are not counted or capped on any plan. Request rate limits protect the service from automated abuse. You agree not to:
• Attempt to circumvent, manipulate, or abuse rate limits
• Use third-party scripts or bots to send requests to the Software’s AI services outside the Software’s own features
• Reverse-engineer, replicate, or extract the AI file identification service
• Share accounts or subscription credentials with others outside your household
• Use the AI services in a way that degrades service for other users

If you break these rules, we may suspend your access to the AI services, for a time or for good.

7. AI file identification

The Software identifies your media through our servers, which pass file names to OpenAI (Privacy Policy, Section 5). We provide this service as is, and may change it or stop offering it at any time.

8. Intellectual property

Brightfield Software Inc. owns the Software and everything in it, including its content, features and design. Copyright, trademark and other intellectual property laws protect them.

9. Third-party services

The Software works with these services from other companies. Each has its own terms, which apply when you use it:
• The Movie Database (TMDB): title details and search
• OpenAI: AI file identification, through our servers (you do not deal with OpenAI directly)
• MDBList: list sync (needs your MDBList API key)
• Plex Media Server: library connection and duplicate checks (needs your Plex account)
• Jellyfin: library connection, watch history and household invites (needs your own Jellyfin server)
• Radarr and Sonarr: movie and series requests (run on your own server)
• Prowlarr: tells Radarr and Sonarr where to look (runs on your own server)

You are responsible for how you use these services and for following their terms.

10. iCloud and household features

The Software uses Apple iCloud to sync data across your devices and household members, including watchlist items, rename history, the app’s activity log, app settings, and household member profiles. If you use these features, this data is stored in your own iCloud storage, where Apple’s iCloud terms and privacy policy apply.

With the household feature you can invite others to share a watchlist. You decide who to invite, and you are responsible for those invitations.

11. Data processing

The Software works on your media files on your own device. To identify them, it sends file names and details about them, never the files themselves, to our servers and to the services in Section 9. By using the Software, you agree to this.

12. File modifications and automation

The Software renames, moves, and organizes your media files. It can also watch folders and process new files on its own. Because it changes files for you:
• You are responsible for keeping backups of your files
• Brightfield Software Inc. is not liable for any data loss, incorrect renames, or unintended file changes
• Files it deletes go to your Trash, so you can restore them

13. Disclaimer of warranties

We provide the Software “as is”, without warranty of any kind. That covers every warranty, express or implied, including but not limited to the warranties of merchantability, fitness for a particular purpose, and noninfringement.

14. Limitation of liability

Our liability to you is limited. In no event shall we be liable for any indirect, incidental, special, consequential, or punitive damages, or any loss of profits or revenues, whether incurred directly or indirectly, including but not limited to damages arising from file loss, incorrect file operations, or service interruptions.

15. Updates and modifications

We may change the Software, or stop offering it, at any time and without notice. We may also update these Terms. If you keep using the Software after an update, you accept the new Terms.

16. Termination

Your license lasts until it is ended. It ends automatically, without notice, if you fail to follow any of these Terms.

17. Governing law

The laws of the State of Washington, United States, govern these Terms, whatever another state’s or country’s rules on choice of law would say. Only the courts in the State of Washington may decide a dispute about them.

18. Contact information

Questions about these terms: support@app.example
Brightfield Software Inc., United States
    """.trimIndent()

    val privacyPolicy = """
Last updated: November 13, 2026

1. Introduction

Brightfield Software Inc. (“we,” “our,” or “us”) makes ZallaVel (“the Software”). This Privacy Policy explains what the Software collects, how we use it, and how we protect it.

2. Information we collect

Local data (stored on your device only):
• File names and paths of your media files
• User preferences and settings
• App logs for troubleshooting
• Cached images and metadata

Sent to our servers in the United States:
• File names (never file contents), to identify each title (see Section 7)
• Title searches, which our server passes on to TMDB
• Basic usage analytics (see Section 7)
• Watchlist items, watched status, and device state to sync across your devices
• Household membership and invite data for multi-user features

Messages you send us:
• What you write on our support page or launch waitlist: a bug report, a feature request, a question or a sign-up
• An email address, if you give one so we can reply
• For a support request: your app version and operating system, if you choose to include them
• Sent from the app with diagnostics on, also:
    ◦ Your device model, memory as a range, and locale
    ◦ An anonymous install ID
    ◦ How the app is set up: media server type, which integrations are connected (yes or no, never an address or key), and library size as a range
    ◦ With a bug report, the app’s recent log, with titles, file names and folder paths replaced by short codes

Information sent to third-party services (when you connect them):
• MDBList: your API key and the TMDB IDs of the titles on your lists
• Plex Media Server: sign-in tokens, searches, and requests to scan your library
• Jellyfin: an access key, library and watch-state requests, and the accounts made for members you invite, all sent to your own Jellyfin server
• Radarr and Sonarr (apps on your own server that track the movies and series you request): title IDs, media details, your quality settings, and the progress of each request
• Prowlarr (the app that tells Radarr and Sonarr where to look): its settings and the services it connects to

Information synced through your own iCloud (only your Apple ID can open it):
• Rename history (original and new file names, media type, TMDB ID, file size)
• A log of what the app did with each file (found, renamed, moved, imported)
• App settings and preferences
• Notification delivery records

3. How we use your information

We use the collected information to:
• Identify and rename your media files accurately
• Organize your library the way you set it up
• Sync your watchlist, watched status, and settings across your devices
• Watch app health and fix what breaks, through analytics you can turn off
• Provide customer support when you contact us

4. Data storage

All media files remain on your local device. The Software does not upload your media files to any server. Only file names and metadata are sent, to identify each title.

Sync data (watchlist items, watched status, device state, and household data) is stored on our servers, run by our cloud host, Fly.io, in the United States. It is tied to a scrambled ID made from your iCloud account (see Section 7), never to your name or email address, and is used only to keep your devices and household in sync.

iCloud-synced data (rename history, the app’s activity log, settings) is stored in your own iCloud storage, which only your Apple ID can open.

An internet connection is required to identify and rename new files, because identification relies on a cloud lookup. Files already in your library do not require an internet connection to play.

5. Service integrations

AI file identification (OpenAI):

Identifies each title from its file name. Our server passes the file name to OpenAI. Section 7 says what is kept.

The Movie Database (TMDB):

Used for title details, artwork, and search results. Requests go through our server. TMDB’s own privacy policy applies to what it receives.

MDBList:

Used to sync your lists when you provide your MDBList API key. MDBList’s own terms apply.

Plex Media Server:

Used for library integration, duplicate detection, and scan triggers when you connect your Plex account. Your Plex account token stays in your iCloud Keychain. To let household members open titles on their iPhones, our server stores:
• Your Plex server’s name, identifier and address
• An access token for that server
• An index of your library’s titles and sections

When you invite a member to your Plex library, their email address passes through our server for that invite. Everything else stays between the Software and your Plex server.

Jellyfin:

Used for library integration, watch history, household invites and Watch Now links when you sign in to your Jellyfin server from your Mac. Jellyfin has no account with us or any third party.

Your administrator password is used once to create an access key and is never stored. The key stays in your Mac’s Keychain and is not synced. To let household members open titles on their iPhones, our server stores:
• Your Jellyfin server’s name and address
• Where each title sits in your Jellyfin library
• Each member’s Jellyfin user name and ID
• What each member has watched, and where they stopped

It also passes on the codes members enter to sign in to your server. Everything else stays between the Software and your server.

Radarr, Sonarr and Prowlarr:

Apps you run on your own server to request titles and follow their progress. The Software talks to them directly, with the server addresses and access keys you copy from those apps. It reads each request’s progress from them. It never connects to the client that fetches your releases, and never stores that client’s credentials.

Payments (Apple and Paddle):

On Mac and iPhone, plans and extra household users are bought through Apple’s App Store. Apple takes the payment under its own privacy policy. We learn which plan your account has and when it renews, never your card details.

In the Windows app, plans and extra household users are bought through Paddle.com, our reseller and Merchant of Record, which processes the payment under Paddle’s privacy policy. Paddle receives what you enter at checkout:
• Your email address
• Your country and, where tax needs it, your ZIP or postal code
• Your card or other payment details

Paddle tells our server, which keeps it with your account to unlock your plan:
• Your Paddle customer ID
• The transaction and subscription IDs
• What you bought, and when the subscription renews or ends

We never receive or store your card details.

Support and waitlist messages:

Messages you send from the support page or the launch waitlist on this site are stored in our own form service, which Brightfield Software Inc. runs apart from the ZallaVel servers. We read them to reply to you and to fix what you reported, and use them for nothing else.

6. Data security

How we protect your data:
• Keys and passwords for the services you connect stay in the Keychain on your Mac or iPhone
• Everything sent to our servers travels over encrypted connections
• Our server accepts analytics only from the app itself
• What the app keeps in your iCloud is protected by Apple

No system is perfectly secure, so we cannot promise that data sent over the internet or stored online can never be exposed.

7. Analytics

The Software collects usage analytics to help us improve reliability and performance. Analytics are on by default. To turn them off, open the app’s Settings, choose Preferences and switch off Share Usage Analytics, on the Mac and on iPhone. With analytics off, no analytics are sent and no new file names are kept. Analytics carry the scrambled ID below, never your name or email address.

Standard analytics include:
• A scrambled ID: your iCloud account ID, scrambled one way on your device before it is sent, so it can’t be traced back to you
• App version, device type and system version
• Counts of what the app did, such as files processed, errors and features used
• Your subscription plan
• Error reports, with file paths and email addresses removed before they are sent

Standard analytics never include file names, file paths, media titles, or personal content.

File name records:

Separate from standard analytics, and only while analytics are on: for each file name the Mac app sends to be identified, our server keeps the name, the title we matched it to and, once the rename is done, the final file name, with your scrambled ID. We use this record only to check that renames were right and to fix mistakes, and delete it after 60 days.

With analytics off, file names are not kept: each is used only to find its match, and is gone from our server within about an hour. Records kept before you turned analytics off are deleted on the same 60-day schedule.

The app contains no advertising or tracking code from other companies, and no Google Analytics. We do not sell your data, and we do not use it for advertising.

8. Caching

The Software keeps copies of artwork on your device so it loads faster. On the Mac, Settings > Troubleshooting > Reset Everything clears them along with everything else. On iPhone, Settings > Reset App & Leave Household does the same.

9. iOS features

On iOS, the Software may:
• Index your watchlist items in Spotlight Search for quick access
• Provide Siri Shortcuts to add items to your watchlist by voice

Spotlight data is stored locally on your device and managed by iOS. What you say to Siri is covered by Apple’s privacy policy.

10. Children’s privacy

The Software is not meant for children under 13, and we do not knowingly collect personal information from them.

11. Your rights

You have the right to:
• Access all data stored by the Software on your device
• Delete your data at any time: Settings > Troubleshooting > Reset Everything on the Mac, or Settings > Reset App & Leave Household on iPhone
• Turn off analytics: Settings > Preferences > Share Usage Analytics
• Disconnect any third-party service integration at any time
• Clear your iCloud-synced data through Apple’s iCloud management
• Request information about your data by contacting us

12. Data retention

On your devices and in your iCloud:
• Watchlist items and settings until you delete them
• Rename history for 90 days, then cleaned up automatically
• The log of what the app did with each file (found, renamed, moved, imported) for 30 days, then cleaned up automatically
• App logs, up to 20 MB on the Mac and 10 MB on iPhone, oldest lines removed first (Settings > Troubleshooting > Reset Everything on the Mac, or Settings > Reset App & Leave Household on iPhone, clears them)

On our servers:
• Synced data (watchlist, watched status, device state, household) for as long as your account is active
• File name records made while analytics are on, deleted after 60 days (see Section 7)
• Support and launch waitlist messages for 24 months, then deleted automatically

13. Changes to this policy

When we make a material change, we’ll say so in the app before it takes effect, and the date at the top changes with it.

14. International users

If you use the Software from outside the United States, your file names, metadata and synced data are sent to and processed on our servers in the United States.

15. Contact us

Questions about this policy or your data rights: support@app.example
Brightfield Software Inc., United States
    """.trimIndent()
}
