/*
 * Reads a private field named "handle" from an object by reflection and returns it only when it
 * holds an NObject, giving null when the Melritia setting is off or reflection fails.
 */
package com.melritia.internal;

import com.melritia.Melritia;
import com.melritia.api.NObject;

import java.lang.reflect.Field;

class HandleAccessor {
    public static NObject GetHandle(Object target) {			
    	if(!Melritia.getUsePrivateHandleField()){
    		return null;
    	}
    	try {
				// getDeclaredField looks only in the object's own class, not its superclasses.
				Field field = target.getClass().getDeclaredField("handle");
				field.setAccessible(true); 
				Object value = field.get(target);
				
				// Exact class comparison, so a subclass of NObject also gives null, as does no value.
				if(value == null || value.getClass() != NObject.class){
					return null;
				}
				return (NObject)value;
			} catch (NoSuchFieldException e) {
				return  null;
			} catch (SecurityException e) {
				  return null;
			} catch (IllegalArgumentException e) {
				  return null;
			} catch (IllegalAccessException e) {
				 return null;
			}
    }
}
