/*
 * Declares the Retrofit endpoints through which the app talks to its backend: login and profile
 * lookup, feedback and file upload, notices and version checks, and group, chat-room, mute and
 * blacklist management. AppConstantContract turns this interface into a proxy bound to BASE_URL, a
 * client with 60-second timeouts and a Gson converter. Each method returns a Call whose body Gson
 * maps into the declared model, or into a raw JsonObject where no model is named. Most methods
 * take the caller's token as a query parameter. Several paths are shared by more than one method,
 * differing only in arguments or response type, such as user/rongJoinGroup and
 * getAppUserInfoByToken.
 */
package com.telsarel.shiyu;

import com.google.gson.JsonObject;
import com.telsarel.shiyu.ShiYuModel.AiRobotMessageModel;
import com.telsarel.shiyu.ShiYuModel.BannedGroupMemberModel;
import com.telsarel.shiyu.ShiYuModel.BannedGroupModel;
import com.telsarel.shiyu.ShiYuModel.ChatRoomMemberModel;
import com.telsarel.shiyu.ShiYuModel.ChatRoomModel;
import com.telsarel.shiyu.ShiYuModel.CompanyInfoModel;
import com.telsarel.shiyu.ShiYuModel.CreateGroupModel;
import com.telsarel.shiyu.ShiYuModel.ForwardGroupModel;
import com.telsarel.shiyu.ShiYuModel.GovernmentAndCompanyInfoModel;
import com.telsarel.shiyu.ShiYuModel.GroupBlacklistModeByPage;
import com.telsarel.shiyu.ShiYuModel.GroupInfoModel;
import com.telsarel.shiyu.ShiYuModel.GroupMemberInfoModel;
import com.telsarel.shiyu.ShiYuModel.GroupMemberModel;
import com.telsarel.shiyu.ShiYuModel.GroupNickNameModel;
import com.telsarel.shiyu.ShiYuModel.GroupStatusModel;
import com.telsarel.shiyu.ShiYuModel.IdentityModel;
import com.telsarel.shiyu.ShiYuModel.JoinGroupModel;
import com.telsarel.shiyu.ShiYuModel.NotificationModel;
import com.telsarel.shiyu.ShiYuModel.SingleChatRoomModel;
import com.telsarel.shiyu.ShiYuModel.UserModel;
import com.telsarel.shiyu.ShiYuModel.VersionModel;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Every method is a POST whose arguments travel in the URL query string; only uploadFile also
 * sends a multipart body. Paths have no leading slash, so they resolve under BASE_URL's path
 * rather than the host root. Query parameters are appended in declaration order, and a null object
 * argument such as a null pageIndex is left out. A List expands into one repeated key per element:
 * joinGroupChat("t", "g", "n", ["a", "b"]) posts to
 * user/rongJoinGroup?token=t&groupId=g&groupName=n&users=a&users=b. A returned Call sends nothing
 * until execute() or enqueue() is called, and it can run only once, so clone() it to retry.
 */
public interface AppInterfaceService {

    /**
     * app token登录
     */
    @POST("loginApp")
    Call<JsonObject> loginApp(@Query("username") String userName);

    /**
     * 根据token获取用户详情
     */
    @POST("getAppUserInfoByToken")
    Call<IdentityModel> getAppUserInfoByToken(@Query("token") String token);

    /**
     * 获取政府用户
     */
    @POST("government/getGovernmentByPhone")
    Call<GovernmentAndCompanyInfoModel> getGovernmentNameByPhone(@Query("token") String token, @Query("phone") String phone);

    /**
     * 获取企业用户
     */
    @POST("company/getCompanyByPhone")
    Call<GovernmentAndCompanyInfoModel> getCompanyNameByPhone(@Query("token") String token, @Query("phone") String phone);

    /**
     * 获取群组列表
     */
    @POST("user/getGroupByPhone")
    Call<GroupInfoModel> getGroupChatList(@Query("token") String token, @Query("phone") String phone);

    /**
     * 业务反馈
     */
    @POST("complaint/insertComplaint")
    Call<JsonObject> businessFeedback(@Query("token") String token, @Query("title") String title, @Query("respondent") String respondent, @Query("content") String content, @Query("region") String region, @Query("totalurl") String totalUrl);

    /**
     * APP反馈投诉和建议
     */
    @POST("personalCenter/insertFeedBack")
    Call<JsonObject> appFeedback(@Query("token") String token, @Query("content") String content, @Query("totalurl") String totalUrl);

    /**
     * app获取通知列表
     */
    @POST("personalCenter/getNoticeList")
    Call<NotificationModel> getNotificationList(@Query("token") String token);

    /**
     * 移动端获取最新版本信息
     */
    @POST("appVersion/getVersion")
    Call<VersionModel> getLatestVersion();

    /**
     * 移动端更新用户登录时间
     */
    @POST("getAppUserInfoByToken")
    Call<JsonObject> updateUserLoginTime(@Query("token") String token);

    /**
     * 移动端获取推送详情
     */
    @POST("user/sendVideoInviation")
    Call<CompanyInfoModel> pushNotice(@Query("token") String token, @Query("phone") String phone, @Query("targetid") String meetingId, @Query("type") String type);

    /**
     * 移动端通过企业的名字获取企业信息
     */
    @POST("company/info")
    Call<CompanyInfoModel> getCompanyInfoByCompanyName(@Query("name") String name);

    /**
     * 融云创建群组
     */
    @POST("user/rongCreateGroup")
    Call<CreateGroupModel> getGroupChatId(@Query("token") String token, @Query("groupName") String groupName, @Query("users") List<String> users);

    /**
     * APP 融云发起群聊
     */
    @POST("user/rongCreateGroup")
    Call<CreateGroupModel> createGroupChat(@Query("groupName") String groupName, @Query("name") String name, @Query("department") List<String> department, @Query("type") String type, @Query("briefly") String briefly, @Query("users") List<String> users, @Query("scope") String scope, @Query("token") String token);

    /**
     * 融云加入群聊
     */
    @POST("user/rongJoinGroup")
    Call<JoinGroupModel> joinGroupChat(@Query("token") String token, @Query("groupId") String groupId, @Query("groupName") String groupName, @Query("users") List<String> users);

    /**
     * 融云退出群聊
     */
    @POST("user/rongQuitGroup")
    Call<JsonObject> quitGroupChat(@Query("token") String token, @Query("groupName") String groupName, @Query("groupId") String groupId, @Query("users") List<String> users);

    /**
     * 融云解散群聊
     */
    @POST("user/rongDismissGroup")
    Call<JsonObject> dismissGroupChat(@Query("token") String token, @Query("groupId") String groupId, @Query("users") List<String> users);

    /**
     * 融云自定义群聊加群操作
     */
    @POST("user/rongJoinGroup")
    Call<JsonObject> joinCustomGroupChat(@Query("token") String token, @Query("users") List<String> users, @Query("groupId") String groupId);

    /**
     * 融云群成员信息加入已存在群聊
     */
    @POST("user/rongJoinGroup")
    Call<JsonObject> joinExistChatGroup(@Query("token") String token, @Query("groupId") String groupId, @Query("users") List<String> users, @Query("groupName") String groupName);

    /**
     * 融云群成员发起回调并修改群组UUID
     */
    @POST("wechat/rongSendHuiTiao")
    Call<JsonObject> joinGroupHuiTiao(@Query("token") String token, @Query("groupId") String groupId, @Query("message") String message);

    /**
     * 融云群成员发起回调根据用户手机号，显示群组列表，并修改群组UUID
     */
    @POST("wechat/rongSendHuiTiaoByUser")
    Call<JsonObject> joinGroupHuiTiaoByUser(@Query("token") String token, @Query("fromUser") String fromUser, @Query("groupId") String groupId, @Query("message") String message);

    /**
     * 融云加群更新群组状态为正常
     */
    @POST("rongGroupchat/update")
    Call<JsonObject> updateGroupStateType(@Query("token") String token, @Query("id") String id, @Query("scope") int scope);

    /**
     * 融云群成员信息加入——获取群组已有成员信息
     */
    @POST("user/rongGetGroup")
    Call<GroupMemberModel> getGroupMemberInfo(@Query("token") String token, @Query("groupId") String groupId);

    /**
     * 融云更新群名称
     */
    @POST("user/rongUpdateGroupInfo")
    Call<JsonObject> updateChatGroupName(@Query("token") String token, @Query("groupId") String groupId, @Query("groupName") String groupName);

    /**
     * 禁言群成员
     */
    @POST("user/rongMuteMembersAdd")
    Call<JsonObject> addGroupMemberMuted(@Query("token") String token, @Query("groupId") String groupId, @Query("users") List<String> users, @Query("minute") int minute);

    /**
     * 群禁言获取列表
     */
    @POST("user/rongMuteMembersGetList")
    Call<BannedGroupMemberModel> bannedGroupMember(@Query("token") String token, @Query("groupId") String groupId);

    /**
     * Calls the same endpoint with the same arguments as bannedGroupMember; only the Gson target
     * differs, BannedGroupModel instead of BannedGroupMemberModel. Gson ignores JSON fields the
     * chosen model does not declare. Declared fields missing from the JSON keep their Java
     * defaults, so the same response can fill one model and leave the other mostly empty.
     */
    @POST("user/rongMuteMembersGetList")
    Call<BannedGroupModel> bannedGroupMember2(@Query("token") String token, @Query("groupId") String groupId);

    /**
     * 解除禁言
     */
    @POST("user/rongMuteMembersRemove")
    Call<JsonObject> unbannedGroupMember(@Query("token") String token, @Query("groupId") String groupId, @Query("users") List<String> users);

    /**
     * 全员禁言
     */
    @POST("user/rongMuteAdd")
    Call<JsonObject> muteAllGroupMember(@Query("token") String token, @Query("groupId") String groupId);

    /**
     * 解除全员禁言
     */
    @POST("user/rongMuteRemove")
    Call<JsonObject> unMuteAllGroupMember(@Query("token") String token, @Query("groupId") String groupId);

    /**
     * 拉黑群成员
     */
    @POST("black/add")
    Call<JsonObject> addGroupMemberIntoBlacklist(@Query("token") String token, @Query("groupId") String groupId, @Query("userId") String userId);

    /**
     * 获取群拉黑列表
     */
    @POST("black/getPageList")
    Call<GroupBlacklistModeByPage> getGroupBlacklistByPage(@Query("token") String token, @Query("groupId") String groupId, @Query("pageIndex") Integer pageIndex, @Query("pageSize") Integer pageSize);

    /**
     * 解除拉黑
     */
    @POST("black/delete")
    Call<JsonObject> deleteGroupBlacklist(@Query("token") String token, @Query("groupId") String groupId, @Query("userId") String userId);

    /**
     * 检查是否在群聊黑名单中
     */
    @POST("black/getBlackUser")
    Call<JsonObject> checkMemberInBlacklist(@Query("token") String token, @Query("groupId") String groupId, @Query("userId") String userId);

    /**
     * 文件上传接口
     */
    @Multipart
    @POST("complaint/uploadSingleFile")
    Call<JsonObject> uploadFile(@Query("token") String token, @Part MultipartBody.Part file);

    /**
     * 创建聊天室
     */
    @POST("user/rongChatroomCreate")
    Call<JsonObject> createChatRoom(@Query("token") String token, @Query("name") String chatRoomName);

    /**
     * 获取聊天室列表
     */
    @POST("user/rongChatroomGetList")
    Call<ChatRoomModel> getChatRoomList(@Query("token") String token);

    /**
     * 查询聊天室成员
     */
    @POST("user/rongChatroomGet")
    Call<ChatRoomMemberModel> getChatRoomMember(@Query("token") String token, @Query("id") String chatRoomId);

    /**
     * 获取用户信息
     */
    @POST("user/getUserInfoByPhone")
    Call<UserModel> getUserInfoByPhone(@Query("username") String phone);

    /**
     * 查询聊天室基础信息
     */
    @POST("user/rongChatroomGetInfo")
    Call<SingleChatRoomModel> getSingleChatRoomInfo(@Query("token") String token, @Query("id") String chatRoomId);

    /**
     * 融云销毁聊天室
     */
    @POST("user/rongChatroomDestroy")
    Call<JsonObject> destroyChatRoom(@Query("token") String token, @Query("id") String chatRoomId);

    /**
     * 更新群成员信息状态
     */
    @POST("user/rongUpdateMemberStatus")
    Call<JsonObject> getUpdateMemberStatus(@Query("groupId") String groupId, @Query("status") String status, @Query("token") String token, @Query("userId") String userId);

    /**
     * 根据当前的登录用户token分页查询群成员列表
     */
    @POST("user/rongGetGroup2")
    Call<GroupMemberModel> getGroupMemberInfoByPage(@Query("token") String token, @Query("groupId") String groupId, @Query("pageNum") int page, @Query("pageSize") int pageSize);

    /**
     * 根据分组ID获取群聊详细信息
     */
    @POST("rongGroupchat/info")
    Call<GroupStatusModel> getGroupChatInfo(@Query("token") String token, @Query("id") String groupChatId);

    /**
     * 根据分组ID查询群聊成员列表
     */
    @POST("rongGroupchat/getMemberByGroupId")
    Call<GroupMemberInfoModel> getGroupMemberByGroupId(@Query("token") String token, @Query("gid") String groupId,@Query("keyword") String keyword);

    /**
     * 群聊成员退群检查是否为群主
     */
    @POST("rongGroupchat/checkLeader")
    Call<JsonObject> checkGroupHost(@Query("token") String token, @Query("groupId") String groupId,@Query("username") String user);

    /**
     * 群成员转发通过当前登录的手机号获取群列表
     */
    @POST("rongGroupMember/getGroup")
    Call<ForwardGroupModel> getGroupIdByUserId(@Query("token") String token, @Query("username") String userId);

    /**
     * 查询当前用户在群成员里的昵称
     */
    @POST("rongGroupMember/getMember")
    Call<GroupNickNameModel> getGroupNickName(@Query("token") String token, @Query("groupId") String groupId,@Query("member") String member);

    /**
     * 更新当前用户在群成员里的昵称
     */
    @POST("rongGroupMember/updateMember")
    Call<JsonObject> updateGroupNickName(@Query("token") String token, @Query("groupId") String groupId, @Query("member") String member, @Query("groupNickName") String groupNickName);

    /**
     * 通过groupId获取群组UUID
     */
    @POST("rongGroupchat/getUUidByGroupId")
    Call<JsonObject> getGroupUUIDByGroupId(@Query("token") String token, @Query("groupId") String groupId);

    /**
     * 获取AI机器人回答
     */
    @POST("user/getHuanXinAnswer")
    Call<AiRobotMessageModel> aiRobotQA(@Query("quest") String quest);

}
