package com.torvitor.CleverbotWebAPI;

public final class R {

    public static final class array {
        public static int respond_frequencies = 2131034114;
        public static int respond_styles = 2131034112;
        public static int respond_styles_no_mentions = 2131034113;
    }

    public static final class attr {
    }

    public static final class drawable {
        public static int biglion = 2130837504;
        public static int brain_text_logo = 2130837505;
        public static int cleverbot_brain_text_logo = 2130837506;
        public static int clevermessage_brain_text_logo = 2130837507;
        public static int clevertweeterlogo = 2130837508;
        public static int existor = 2130837509;
        public static int flatbluebutton = 2130837510;
        public static int grey_header_web = 2130837511;
        public static int ic_launcher = 2130837512;
        public static int icon = 2130837513;
        public static int info_icon_blue = 2130837514;
        public static int info_icon_grey = 2130837515;
        public static int lion = 2130837516;
        public static int minitextlogo = 2130837517;
        public static int settings_icon = 2130837518;
        public static int settings_icon_blue = 2130837519;
        public static int settings_icon_grey = 2130837520;
        public static int textlogolong = 2130837521;
        public static int tweets_icon = 2130837522;
        public static int tweets_icon_blue = 2130837523;
        public static int tweets_icon_grey = 2130837524;
        public static int twitterconnect = 2130837525;
    }

    public static final class id {
        public static int accountLoadingAnimation = 2131099670;
        public static int bannerPicture = 2131099667;
        public static int blueInfo = 2131099662;
        public static int blueSettings = 2131099659;
        public static int blueTweets = 2131099656;
        public static int border = 2131099668;
        public static int btnConnect = 2131099648;
        public static int btnLogOut = 2131099679;
        public static int btnMoreTweets = 2131099676;
        public static int btnTweets2000 = 2131099700;
        public static int btnTweets500 = 2131099699;
        public static int btnTweets5000 = 2131099701;
        public static int btnTweetsUnlimited = 2131099702;
        public static int checkRespondToFollowers = 2131099686;
        public static int checkRespondToFollowing = 2131099690;
        public static int checkRespondToMentions = 2131099683;
        public static int checkRespondToSearches = 2131099694;
        public static int contentInfo = 2131099697;
        public static int contentSettings = 2131099666;
        public static int contentTweets = 2131099663;
        public static int followersRespondStyleSpinner = 2131099687;
        public static int followingRespondStyleSpinner = 2131099691;
        public static int greyoverlay = 2131099649;
        public static int infoiconimage = 2131099661;
        public static int loadinganimation = 2131099650;
        public static int main = 2131099651;
        public static int mentionsRespondStyleSpinner = 2131099684;
        public static int profilePicture = 2131099669;
        public static int respondFrequencySpinner = 2131099680;
        public static int searchRespondStyleSpinner = 2131099696;
        public static int settingsiconimage = 2131099658;
        public static int switchOnOff = 2131099673;
        public static int tabInfo = 2131099660;
        public static int tabSettings = 2131099657;
        public static int tabTweets = 2131099653;
        public static int textView = 2131099703;
        public static int titleFollowers = 2131099685;
        public static int titleFollowing = 2131099689;
        public static int titleMentions = 2131099681;
        public static int titleSearches = 2131099693;
        public static int titlepurchases = 2131099698;
        public static int topPanel = 2131099652;
        public static int tweetPicture = 2131099704;
        public static int tweetsList = 2131099665;
        public static int tweetsLoadingAnimation = 2131099664;
        public static int tweetsiconimage = 2131099654;
        public static int txtAge = 2131099706;
        public static int txtFollowersSpam = 2131099688;
        public static int txtFollowingSpam = 2131099692;
        public static int txtHandle = 2131099672;
        public static int txtName = 2131099705;
        public static int txtNewTweetsCount = 2131099655;
        public static int txtNumberOfTweets = 2131099677;
        public static int txtNumberOfTweetsSub = 2131099678;
        public static int txtOnOff = 2131099674;
        public static int txtOnOffSub = 2131099675;
        public static int txtRespondToMentions = 2131099682;
        public static int txtSearchTerms = 2131099695;
        public static int txtTweet = 2131099707;
        public static int txtType = 2131099708;
        public static int txtUserName = 2131099671;
    }

    public static final class layout {
        public static int asdfasdf = 2130903040;
        public static int connect = 2130903041;
        public static int main = 2130903042;
        public static int mainui = 2130903043;
        public static int purchases = 2130903044;
        public static int test = 2130903045;
        public static int tweetview = 2130903046;
    }

    public static final class string {
        public static int app_name = 2130968576;
        public static int infinity = 2130968579;
        public static int spamWarning = 2130968582;
        public static int txtCleverbotLink = 2130968580;
        public static int txtCleverbotLink_text = 2130968578;
        public static int txtClevermessageLink = 2130968581;
        public static int txtExistorLink_text = 2130968577;
    }
}
