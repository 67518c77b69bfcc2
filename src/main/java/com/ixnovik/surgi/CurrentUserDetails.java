/*
 * Holds the signed-in user's session in one shared instance: login flag, credentials, role, and an
 * access token with its expiry time. SetTokenExpiration must run before TokenHasExpired, which
 * compares the current time with that expiry.
 */
package com.ixnovik.surgi;

import com.ixnovik.surgiapp.Utils;

import java.util.Date;

public class CurrentUserDetails {
	private static CurrentUserDetails instance = null;
	
	public boolean isLoggedIn = false;
	public long UserId;
	public String Username;
	public String Password;
	public UserRole Role;
    public String ClientId;
    public String TokenKey;
    public Date TokenExpirationDate;
    /**
     * Minutes a token stays valid from when SetTokenExpiration runs.
     */
    public final static int TokenExpirationMinutes = 59;
    public static final String PREFS_NAME = "SurgiAppPrefs";

	private CurrentUserDetails(){
		
	}

	/**
	 * Created on the first call and reused after that.
	 */
	public static CurrentUserDetails getInstance() {
		if (instance == null) 
			instance = new CurrentUserDetails(); 
		return instance;
	}

    /**
     * True only once the current time is strictly after the expiry; the exact expiry moment still
     * counts as valid.
     */
    public boolean TokenHasExpired(){
        boolean hasExpired = true;
        Date currentDate = new Date();
        if(currentDate.after(TokenExpirationDate))
        {
            hasExpired = true;
        }
        else
        {
            hasExpired= false;
        }
        return hasExpired;
    }

    public void SetTokenExpiration(){
        // Token expires TokenExpirationMinutes from now
        TokenExpirationDate = Utils.addMinutesToDate(TokenExpirationMinutes, new Date());
    }
	public void setRole(String role){		
		Role = getUserRole(role);		
	}
	/**
	 * Matches "Surgeon" and "PA" exactly; any other text, including other casing, becomes Staff.
	 */
	private UserRole getUserRole(String role)
	{
		UserRole userRole;
       
		switch (role) {
            case "Surgeon":
                userRole = UserRole.Surgeon;
                break;
            case "PA":
                userRole = UserRole.PA;
                break;
            default:
                userRole = UserRole.Staff;
                break;
        }	    
	    return userRole;
	}
	/**
	 * Inverse of getUserRole; Role must already be set through setRole.
	 */
	public String getRoleName(){
		String role;
		switch(Role){
		case Surgeon: role = "Surgeon";
		break;
		case PA: role="PA";
		break;
		default: role = "Staff";
		break;
		}
		
		return role;
	}

	public static enum UserRole {
		Surgeon, PA, Staff		
	}
}
