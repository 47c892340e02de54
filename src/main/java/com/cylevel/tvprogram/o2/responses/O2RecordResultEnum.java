/*
 * Lists the outcomes of a recording request, turns the service's integer result codes into
 * constants and gives each constant a localized message. parseCode is the inbound step, mapping 0
 * to OK and -1 through -11 to the error constants in declaration order. getMessage is the outbound
 * step, reading the matching string resource through the given Context.
 */
package com.cylevel.tvprogram.o2.responses;

import android.content.Context;

import com.cylevel.tvprogram.R;

public enum O2RecordResultEnum
	{
		OK,
		INTERNAL_ERROR,
		CREDENTIALS_INVALID,
		USER_NOT_FOUND,
		NO_PERMISSION_TO_RECORD,
		CHANNEL_NOT_FOUND,
		PERMISSION_FOR_CHANNEL_MISSING,
		PROGRAMME_NOT_FOUND,
		QUOTA_EXCEEDED,
		TOO_LATE_ERROR,
		RECORDING_NOT_ALLOWED,
		REQUEST_ALREADY_EXISTS;
		
		/**
		 * Any code outside 0 to -11 throws IllegalArgumentException rather than returning null, so
		 * callers must catch it; for example 1 or -12 both throw.
		 */
		public static O2RecordResultEnum parseCode(int respCode)
		{
			switch(respCode)
			{
			case 0:
				return OK;
			case -1:
				return INTERNAL_ERROR;
			case -2:
				return CREDENTIALS_INVALID;
			case -3:
				return USER_NOT_FOUND;
			case -4:
				return NO_PERMISSION_TO_RECORD;
			case -5:
				return CHANNEL_NOT_FOUND;
			case -6:
				return PERMISSION_FOR_CHANNEL_MISSING;
			case -7:
				return PROGRAMME_NOT_FOUND;
			case -8:
				return QUOTA_EXCEEDED;
			case -9:
				return TOO_LATE_ERROR;
			case -10:
				return RECORDING_NOT_ALLOWED;
			case -11:
				return REQUEST_ALREADY_EXISTS;
			default:
				throw new IllegalArgumentException("Result with this code is not recognized");
			}
		}
		
		/**
		 * Needs a usable Context for resource lookup; the closing toString fallback returns the
		 * constant's name for any constant without a case, and each of the current twelve has one.
		 */
		public String getMessage(Context context)
		{
			 switch (this){
			case CHANNEL_NOT_FOUND:
				return context.getString(R.string.O2RECRESPONSE_ChannelNotFound);
			case INTERNAL_ERROR:
				return context.getString(R.string.O2RECRESPONSE_InternalError);
			case NO_PERMISSION_TO_RECORD:
				return context.getString(R.string.O2RECRESPONSE_NoPermission);
			case OK:
				return context.getString(R.string.O2RECRESPONSE_Success);
			case PERMISSION_FOR_CHANNEL_MISSING:
				return context.getString(R.string.O2RECRESPONSE_PermissionChannelError);
			case PROGRAMME_NOT_FOUND:
				return context.getString(R.string.O2RECRESPONSE_ProgrammeNotFound);
			case QUOTA_EXCEEDED:
				return context.getString(R.string.O2RECRESPONSE_QuotaExceeded);
			case RECORDING_NOT_ALLOWED:
				return context.getString(R.string.O2RECRESPONSE_RecordingNotAllowed);
			case TOO_LATE_ERROR:
				return context.getString(R.string.O2RECRESPONSE_TooLateError);
			// These two cases fall through to one resource, so invalid credentials and an unknown
			// user show the same message.
			case USER_NOT_FOUND:
			case CREDENTIALS_INVALID:
				return context.getString(R.string.O2RECRESPONSE_UserNotFound);
			case REQUEST_ALREADY_EXISTS:
				return context.getString(R.string.O2RECRESPONSE_RequstAlreadyExists);
			default:
				break;
			}
			
			 return toString();
		}
	}
