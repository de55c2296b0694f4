package com.dramelix.rebotaremix;

				/**
				 * Listener for a stream lookup of one item. It passes results and errors back to
				 * owner.
				 */
				final class Audio552629$16 implements ShoutcastLookup.ItemListener {

				   			final Audio552629 owner;
							final AudioItem item;
							
							Audio552629$16(Audio552629 owner2, AudioItem item2)
							{	super();
								owner = owner2;
								item = item2;
							}
							
							
							//START interface ShoutcastLookup.ItemListener	*******************************************************


		    							/**
		    							 * Shows the track info using the stream info that was found.
		    							 */
		    							@Override
		    							public void onInfoFound(ShoutcastInfo si)
		    							{	owner.showTrackInfo(item, si);	}

		    							
		    							/**
		    							 * Remembers the given uri when the lookup failed with code -3 or -1.
		    							 */
		    							@Override
		    							public void onError(String uri, int code)
		    							{	
		    								// Any other code leaves lastBadHtml as it was, so it
		    								// keeps the uri of the last -3 or -1 failure.
		    								if (code == -3
		    										|| code == -1)
		    								{	owner.lastBadHtml = uri;	}
		    							}			
		    							
		    							
		    							//END interface ShoutcastLookup.ItemListener	*************************************


				}//end inner class Audio552629$16
