/*
 * Maps server command names to a numeric group. getCommand matches a string exactly against the
 * constant names and falls back to None, and getType returns the group number given at
 * declaration.
 */
package com.selterix.sdk;

enum SelterixServerCommand {
    None(0),
    
    // game, message
    GetUserMessageGroupList(0), 
    GetUserMessageList(0),
    SendMessage(0),
    GetUserMessagePrevList(0),
    
    // game user
    GetGameReview(1),
    GetGamePlayPoint(1),
    UpdGameUserNotiId(1),
    SendGameUserNoti(1),
    AddGameReview(1),
    AttendEvent(1),
    UpdGameUserNickName(1),
    Purchase(1),
    
    // game
    GetGameInfo(2),
    GetGameCashItemList(2),
    
    // user
    AddUserInfo(3),
    UpdUserNickName(3),
    ChkUserAuthTypeInfo(3),
    AddSNSUserInfo(3),
    ChkUserAuth(3),
    UserLogin(3),
    GetUserAuthOtp(3),
    ChkUserAuthOtp(3),
    GetUserInfo(3),
    UpdUserTalk(3),
    AddUserContact(3),
    GetUserFriend(3),
    UpdUserFriend(3),
    FindSelterixUser(3),
    AddUserFriend(3),
    
    // selterix
    Initialize(4),
    InitializeCheck(4),    
    Login(4),    
    Logout(4),    
    ShowSelterix(4),    
    ShowExitDialog(4),
    ShowEventView(4),
    ShowInviteEvent(4),
    ShowWebView(4),
    InviteFriend(4),
    ShowGameBanner(4),
    GetGameUserFriend(4),
    ShowReview(4),
    GetInviteEventInfo(4),
    GetGameBannerList(4),
    ShowSimpleEvent(4),
    
    RestartApp(4),
    SetGameEnvironment(4),
    CheckGameStatus(4),
    InitSDK(4),
    SetNetworkListener(4),
    SetReceiveNoti(4),
    
    GetGameEnvironment(5),
    ;
    
    /**
     * The group number given at declaration: SendMessage gives 0, Purchase 1, GetGameInfo 2,
     * UserLogin 3, Login 4 and GetGameEnvironment 5.
     */
    private final int mType;
    SelterixServerCommand(int nType) {
        mType = nType;
    }
    
    public static SelterixServerCommand getCommand(String sTarget) {
        for(SelterixServerCommand cmdElement : values()) {
            // The match is exact and case-sensitive, so "login" yields None, and a null name
            // throws NullPointerException.
            if(sTarget.equals(cmdElement.toString())) {
                return cmdElement;
            }
        }
        
        // None also has type 0, so by type alone an unknown name looks the same as a message
        // command.
        return None;
    }
    
    public static int getType(SelterixServerCommand cmd) {
        return cmd.mType;
    }
}
