/*
 * Holds a C++ macro as an EMF model object with these features: a name, a unique list of attribute
 * strings, header and body preface and ending texts, and a replacement text, under feature IDs 10
 * to 16. Each typed setter stores its value and fires a SET notification with the old and new
 * values when listeners need it. The reflective eGet, eSet, eUnset and eIsSet switch on the same
 * IDs and route to those accessors, passing any other ID to CPPDeclarationImpl. The base and
 * derived ID mappings let callers reach name and attributes by CPPNamedNode IDs, and the four
 * preface and ending texts by CPPBracketedElement IDs.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPBracketedElement;
import com.ibm.xtools.cpp2.model.CPPMacro;
import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.modelcompiler.models.cpp.util.NamedNodeUtil;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;

/**
 * An implementation of the model object '<em><b>Macro</b></em>'.
 */
public class CPPMacroImpl
    extends CPPDeclarationImpl
    implements CPPMacro
{
    /**
     * Every default in this class is null, so eUnset puts a field back to null and eIsSet reduces
     * to a null check.
     */
    protected static final String NAME_EDEFAULT = null;

    protected String name = NAME_EDEFAULT;

    /**
     * Created lazily by getAttributes and stays null until first read, which eIsSet and toString
     * both observe.
     */
    protected EList<String> attributes;

    protected static final String HEADER_PREFACE_EDEFAULT = null;

    protected String headerPreface = HEADER_PREFACE_EDEFAULT;

    protected static final String HEADER_ENDING_EDEFAULT = null;

    protected String headerEnding = HEADER_ENDING_EDEFAULT;

    protected static final String BODY_PREFACE_EDEFAULT = null;

    protected String bodyPreface = BODY_PREFACE_EDEFAULT;

    protected static final String BODY_ENDING_EDEFAULT = null;

    protected String bodyEnding = BODY_ENDING_EDEFAULT;

    protected static final String REPLACEMENT_EDEFAULT = null;

    protected String replacement = REPLACEMENT_EDEFAULT;

    protected CPPMacroImpl( )
    {
        super( );
    }

    @Override
    protected EClass eStaticClass( )
    {
        return CPPPackage.Literals.CPP_MACRO;
    }

    @Override
    public String getName( )
    {
        return name;
    }

    @Override
    public void setName( String newName )
    {
        String oldName = name;
        name = newName;
        // The notification object is built only when eNotificationRequired reports listeners, so a
        // plain set allocates nothing. ID 10 must match the name case in the reflective switches.
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 10, oldName,
                name ) );
    }

    @Override
    public EList<String> getAttributes( )
    {
        if ( attributes == null )
        {
            // Unique data list owned by this macro under feature ID 11, so its changes notify with
            // that ID and a duplicate string is not stored twice.
            attributes = new EDataTypeUniqueEList<String>( String.class, this,
                11 );
        }
        return attributes;
    }

    @Override
    public String getHeaderPreface( )
    {
        return headerPreface;
    }

    @Override
    public void setHeaderPreface( String newHeaderPreface )
    {
        String oldHeaderPreface = headerPreface;
        headerPreface = newHeaderPreface;
        // ID 12 must equal the headerPreface case in the reflective switches and the ID that
        // CPPBracketedElement feature 0 maps to.
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 12,
                oldHeaderPreface, headerPreface ) );
    }

    @Override
    public String getHeaderEnding( )
    {
        return headerEnding;
    }

    @Override
    public void setHeaderEnding( String newHeaderEnding )
    {
        String oldHeaderEnding = headerEnding;
        headerEnding = newHeaderEnding;
        // ID 13 is also the target of CPPBracketedElement feature 1.
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 13,
                oldHeaderEnding, headerEnding ) );
    }

    @Override
    public String getBodyPreface( )
    {
        return bodyPreface;
    }

    @Override
    public void setBodyPreface( String newBodyPreface )
    {
        String oldBodyPreface = bodyPreface;
        bodyPreface = newBodyPreface;
        // ID 14 is also the target of CPPBracketedElement feature 2.
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 14,
                oldBodyPreface, bodyPreface ) );
    }

    @Override
    public String getBodyEnding( )
    {
        return bodyEnding;
    }

    @Override
    public void setBodyEnding( String newBodyEnding )
    {
        String oldBodyEnding = bodyEnding;
        bodyEnding = newBodyEnding;
        // ID 15 is also the target of CPPBracketedElement feature 3.
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 15,
                oldBodyEnding, bodyEnding ) );
    }

    @Override
    public String getReplacement( )
    {
        return replacement;
    }

    @Override
    public void setReplacement( String newReplacement )
    {
        String oldReplacement = replacement;
        replacement = newReplacement;
        // ID 16 has no base-interface mapping, so reflective access reaches replacement only by
        // this class's own ID.
        if ( eNotificationRequired( ) )
            eNotify( new ENotificationImpl( this, Notification.SET, 16,
                oldReplacement, replacement ) );
    }

    @Override
    public String getFullyQualifiedName( )
    {
        // Computed by NamedNodeUtil from this element on each call rather than stored in a field
        // here.
        return NamedNodeUtil.buildFQN( this );
    }

    @Override
    public Object eGet( int featureID, boolean resolve, boolean coreType )
    {
        // IDs 10 to 16 are this class's own features, and every other ID goes to the superclass.
        // resolve and coreType go unused here because each of these features is a string or a
        // string list.
        switch ( featureID )
        {
            case 10:
                return getName( );
            case 11:
                return getAttributes( );
            case 12:
                return getHeaderPreface( );
            case 13:
                return getHeaderEnding( );
            case 14:
                return getBodyPreface( );
            case 15:
                return getBodyEnding( );
            case 16:
                return getReplacement( );
        }
        return super.eGet( featureID, resolve, coreType );
    }

    @SuppressWarnings("unchecked")
    @Override
    public void eSet( int featureID, Object newValue )
    {
        switch ( featureID )
        {
            case 10:
                setName( ( String ) newValue );
                return;
            case 11:
                // Replaces the whole list, so newValue must be a Collection of strings. Clearing
                // first means the result holds only its elements, less any duplicates the unique
                // list drops.
                getAttributes( ).clear( );
                getAttributes( )
                    .addAll( ( Collection<? extends String> ) newValue );
                return;
            case 12:
                setHeaderPreface( ( String ) newValue );
                return;
            case 13:
                setHeaderEnding( ( String ) newValue );
                return;
            case 14:
                setBodyPreface( ( String ) newValue );
                return;
            case 15:
                setBodyEnding( ( String ) newValue );
                return;
            case 16:
                setReplacement( ( String ) newValue );
                return;
        }
        super.eSet( featureID, newValue );
    }

    @Override
    public void eUnset( int featureID )
    {
        switch ( featureID )
        {
            case 10:
                setName( NAME_EDEFAULT );
                return;
            case 11:
                // Unsetting a list empties it rather than nulling the field, and eIsSet then
                // reports false through its isEmpty test.
                getAttributes( ).clear( );
                return;
            case 12:
                setHeaderPreface( HEADER_PREFACE_EDEFAULT );
                return;
            case 13:
                setHeaderEnding( HEADER_ENDING_EDEFAULT );
                return;
            case 14:
                setBodyPreface( BODY_PREFACE_EDEFAULT );
                return;
            case 15:
                setBodyEnding( BODY_ENDING_EDEFAULT );
                return;
            case 16:
                setReplacement( REPLACEMENT_EDEFAULT );
                return;
        }
        super.eUnset( featureID );
    }

    @Override
    public boolean eIsSet( int featureID )
    {
        switch ( featureID )
        {
            case 10:
                // With a null default the first branch is always taken. After setName("FOO") this
                // returns true, and after eUnset(10) it returns false again.
                return NAME_EDEFAULT == null ? name != null
                    : !NAME_EDEFAULT.equals( name );
            case 11:
                // A list that was read but never filled still counts as unset.
                return attributes != null && !attributes.isEmpty( );
            case 12:
                return HEADER_PREFACE_EDEFAULT == null ? headerPreface != null
                    : !HEADER_PREFACE_EDEFAULT.equals( headerPreface );
            case 13:
                return HEADER_ENDING_EDEFAULT == null ? headerEnding != null
                    : !HEADER_ENDING_EDEFAULT.equals( headerEnding );
            case 14:
                return BODY_PREFACE_EDEFAULT == null ? bodyPreface != null
                    : !BODY_PREFACE_EDEFAULT.equals( bodyPreface );
            case 15:
                return BODY_ENDING_EDEFAULT == null ? bodyEnding != null
                    : !BODY_ENDING_EDEFAULT.equals( bodyEnding );
            case 16:
                return REPLACEMENT_EDEFAULT == null ? replacement != null
                    : !REPLACEMENT_EDEFAULT.equals( replacement );
        }
        return super.eIsSet( featureID );
    }

    @Override
    public int eBaseStructuralFeatureID( int derivedFeatureID,
        Class<?> baseClass )
    {
        // Maps this class's IDs to the local IDs of a base interface. For CPPNamedNode, 10 becomes
        // 4 and 11 becomes 5, so a caller asking for feature 4 of a CPPNamedNode reaches name
        // here. Any other ID returns -1, meaning it is not part of that base.
        if ( baseClass == CPPNamedNode.class )
        {
            switch ( derivedFeatureID )
            {
                case 10:
                    return 4;
                case 11:
                    return 5;
                default:
                    return -1;
            }
        }
        // For CPPBracketedElement, features 12 to 15 map in order to 0 to 3. Replacement (16) has
        // no counterpart and yields -1.
        if ( baseClass == CPPBracketedElement.class )
        {
            switch ( derivedFeatureID )
            {
                case 12:
                    return 0;
                case 13:
                    return 1;
                case 14:
                    return 2;
                case 15:
                    return 3;
                default:
                    return -1;
            }
        }
        return super.eBaseStructuralFeatureID( derivedFeatureID, baseClass );
    }

    @Override
    public int eDerivedStructuralFeatureID( int baseFeatureID,
        Class<?> baseClass )
    {
        // Inverse of eBaseStructuralFeatureID: CPPBracketedElement ID 2 yields 14 (bodyPreface).
        // The two methods must change together or reflective lookups will reach the wrong field.
        if ( baseClass == CPPNamedNode.class )
        {
            switch ( baseFeatureID )
            {
                case 4:
                    return 10;
                case 5:
                    return 11;
                default:
                    return -1;
            }
        }
        if ( baseClass == CPPBracketedElement.class )
        {
            switch ( baseFeatureID )
            {
                case 0:
                    return 12;
                case 1:
                    return 13;
                case 2:
                    return 14;
                case 3:
                    return 15;
                default:
                    return -1;
            }
        }
        return super.eDerivedStructuralFeatureID( baseFeatureID, baseClass );
    }

    @Override
    public String toString( )
    {
        // A proxy shows only the superclass text, without these field values.
        if ( eIsProxy( ) )
            return super.toString( );

        StringBuilder result = new StringBuilder( super.toString( ) );
        result.append( " (name: " );
        result.append( name );
        result.append( ", attributes: " );
        // Prints null if getAttributes was never called; otherwise prints the list's contents.
        result.append( attributes );
        result.append( ", headerPreface: " );
        result.append( headerPreface );
        result.append( ", headerEnding: " );
        result.append( headerEnding );
        result.append( ", bodyPreface: " );
        result.append( bodyPreface );
        result.append( ", bodyEnding: " );
        result.append( bodyEnding );
        result.append( ", replacement: " );
        result.append( replacement );
        result.append( ')' );
        return result.toString( );
    }

} //CPPMacroImpl
