package com.cylevel.tvprogram.o2.responses;

import android.content.Context;

import com.cylevel.tvprogram.R;

public enum O2RegisterResultEnum
	{
		OK,
		USER_ALREADY_EXISTS,
		ACTIVATION_CODE_NOT_EXISTS;

		public static O2RegisterResultEnum parseCode(int respCode)
		{
			switch(respCode)
			{
			case 0:
				return OK;
			case -1:
				return USER_ALREADY_EXISTS;
			case -2:
				return ACTIVATION_CODE_NOT_EXISTS;
			default:
				throw new IllegalArgumentException("Result with this code is not recognized");
			}
		}

		public String getMessage(Context context)
		{
			switch (this) {
			case USER_ALREADY_EXISTS:
				return context.getString(R.string.O2REG_UserAlreadyExists);
			case ACTIVATION_CODE_NOT_EXISTS:
				return context.getString(R.string.O2REG_ActivationCodeNotExists);
			default:
				return context.getString(R.string.O2REG_RegistrationSuccessful);
			}
		}
	}
