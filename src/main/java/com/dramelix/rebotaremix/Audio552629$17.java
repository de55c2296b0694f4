package com.dramelix.rebotaremix;

				/**
				 * Called once the item's tags are read. It swaps the wait dialog for the track
				 * info dialog, filled from the tags and the item.
				 */
				final class Audio552629$17 implements TagReadListener {

				   			final Audio552629 owner;
							final AudioItem item;
							
							Audio552629$17(Audio552629 owner2, AudioItem item2)
							{	super();
								owner = owner2;
								item = item2;
							}
							
							
							//START interface TagReadListener	*************************************************************************************************************************		


									
			    					@Override
			    					public void onTagsRead(TrackTags tags)
			    					{
			    						//Remove wait screen
			    						owner.removeDialog(3);			    											
			    																									
			    						//Clear visuals			
			    						owner.showTrackPlaceholder();
			    										
			    						//Build the track info box visuals
			    						owner.trackInfoTitle = item.title;
			    						
			    						// Without tags the fields are blanked, so values from a
			    						// previously shown track do not linger.
			    						if (tags != null)
			    						{	owner.trackInfoArtist = tags.artist;
			    							owner.trackInfoAlbum = tags.album;
			    							owner.trackInfoYear = tags.year;
			    						}
			    						else
			    						{	owner.trackInfoArtist = "";
			    							owner.trackInfoAlbum = "";
			    							owner.trackInfoYear = "";
			    						}
			    						
			    						// Always cleared on this path, since the info comes from
			    						// file tags and not from a stream lookup.
			    						owner.trackInfoShoutcast = "";
			    						
			    						owner.trackInfoDescription = item.description;

			    						//Update visuals
			    						owner.refreshTrackInfo();
			    						
			    						// Set after refreshTrackInfo and before updateRefreshItem
			    						// and showDialog(2).
			    						owner.showingTrackInfo = true;			
			    						
			    						//Refresh item
			    						owner.updateRefreshItem();			    						
			    						
			    						//Show track info box visually
			    						owner.showDialog(2);
			    					}		
			    					
			    					
					    			//END interface TagReadListener	*************************************************************************************************************************	


				}//end inner class Audio552629$17
