/*
 * Holds the settings for a device session pool: timeout length and type, the cap on pooled
 * sessions, and the keep-alive flag and interval. All of them are plain mutable fields behind
 * getters and setters. Each field keeps its default until its setter runs. clone gives a separate
 * copy that callers can change without touching the original.
 */
package com.me.itom.ndm.eum.sessionmgr;

public class SessionConfig implements Cloneable
	{
		/**
		 * Stays -1 until setSessionTimeout is called, and no setter checks its argument, so zero
		 * or negative values are stored as given.
		 */
		private int sessionTimeout=-1;
	
		private SessionTimeoutType sessionTimeOutType=SessionTimeoutType.ABSOLUTE;
		
		/**
		 * Starts from the DeviceSessionPoolMgr default for each new instance.
		 */
		private int maxSessionCountInPool=DeviceSessionPoolMgr.DEFAULT_MAX_SESSIONS_PER_DEVICE;
		
		private boolean sessionKeepAlive=false;
		
		private int sessionKeepAliveInterval=-1;
		
		public enum SessionTimeoutType{
			//Specifies the duration after which the object should be invalidated
		    ABSOLUTE,
		    //Specifies the duration after which the object should be invalidated,if it is idle for a certain time
		    IDLE,
		    //Specifies a rolling session timeout
		    ROLLING; 
			}

		public int getSessionTimeout()
		{
			return sessionTimeout;
		}

		public void setSessionTimeout(int sessionTimeout)
		{
			this.sessionTimeout = sessionTimeout;
		}

		public SessionTimeoutType getSessionTimeOutType()
		{
			return sessionTimeOutType;
		}

		public void setSessionTimeOutType(SessionTimeoutType sessionTimeOutType)
		{
			this.sessionTimeOutType = sessionTimeOutType;
		}

		public int getMaxSessionCountInPool()
		{
			return maxSessionCountInPool;
		}

		public void setMaxSessionCountInPool(int maxSessionCountInPool)
		{
			this.maxSessionCountInPool = maxSessionCountInPool;
		}

		public boolean isSessionKeepAlive()
		{
			return sessionKeepAlive;
		}

		public void setSessionKeepAlive(boolean sessionKeepAlive)
		{
			this.sessionKeepAlive = sessionKeepAlive;
		}

		public int getSessionKeepAliveInterval()
		{
			return sessionKeepAliveInterval;
		}

		public void setSessionKeepAliveInterval(int sessionKeepAliveInterval)
		{
			this.sessionKeepAliveInterval = sessionKeepAliveInterval;
		}

		@Override
		public String toString() {
			return "SessionConfig{" +
					"sessionTimeout=" + sessionTimeout +
					", sessionTimeOutType=" + sessionTimeOutType +
					", maxSessionCountInPool=" + maxSessionCountInPool +
					", sessionKeepAlive=" + sessionKeepAlive +
					", sessionKeepAliveInterval=" + sessionKeepAliveInterval +
					'}';
		}

		@Override
		public SessionConfig clone() {
			// Builds the copy with the constructor rather than super.clone(), so there is no
			// CloneNotSupportedException path. Every field must be copied below, or the copy keeps
			// that field's default.
			SessionConfig sessionConfig = new SessionConfig();
			sessionConfig.sessionTimeout = this.sessionTimeout;
			sessionConfig.sessionTimeOutType = this.sessionTimeOutType;
			sessionConfig.maxSessionCountInPool = this.maxSessionCountInPool;
			sessionConfig.sessionKeepAlive = this.sessionKeepAlive;
			sessionConfig.sessionKeepAliveInterval = this.sessionKeepAliveInterval;
			return sessionConfig;
		}
	}
