package com.dramelix.rebotaremix;

import android.widget.Toast;

				/**
				 * Failure path for track info. It only closes dialog 3, and no info dialog is
				 * opened.
				 */
				final class Audio552629$19 implements Runnable {

				   			final Audio552629 owner;
							
							
							
							Audio552629$19(Audio552629 owner2)
							{	super();
								owner = owner2;
							}
							
							
							
							
							//START interface java.lang.Runnable	*************************************************************************************************************************

										/**
										 * Removes the wait screen and reports that the track info could not be obtained.
										 */
										@Override
										public void run()
										{	owner.removeDialog(3);

											// Uses owner as the Context for the toast.
											Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
										
		    			    			//END interface java.lang.Runnable	*************************************************************************************************************************


				}//end inner class Audio552629$19
