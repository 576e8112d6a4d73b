/*
 * UML property that takes its type from the single property it redefines when it has no type of
 * its own. Its consistency check accepts untyped redefinees and lets a redefinee without an upper
 * value take over the redefined property's bounds.
 */
package com.ibm.xtools.modelcompiler.core.storage.impl;

import com.ibm.xtools.modelcompiler.common.utils.redef.ExclusionUtil;

import org.eclipse.uml2.uml.LiteralUnlimitedNatural;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.RedefinableElement;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.internal.impl.PropertyImpl;

public class RTPropertyImpl extends PropertyImpl
{
  @Override
  public Type basicGetType()
  {
    // With a null own type and exactly one redefined property, the type comes from it, and
    // recursively if that property inherits as well.
    if (isInherited())
    {
      return ((PropertyImpl)redefinedProperties.get(0)).basicGetType();
    }
    else
    {
      return super.basicGetType();
    }
  }
  
  @Override
  public Type getType()
  {
    if (isInherited())
    {
      return ((Property)redefinedProperties.get(0)).getType();
    }
    else
    {
      return super.getType();
    }
  }

  /**
   * With zero or several redefined properties, a null type stays null.
   */
  private boolean isInherited() 
  {
    if ((type == null) && (redefinedProperties != null) && (redefinedProperties.size() == 1))
    {
      return true;
    }
    else
    {
      return false;
    }
    
  }

  public boolean isConsistentWith(RedefinableElement redefinee)
  {
    // Redefinees excluded by ExclusionUtil are accepted without checks.
    if (ExclusionUtil.isExcluded(redefinee, redefinee))
    {
      return true;
    }
    return isConsistentWith(this, redefinee);
  }
  
  public static boolean isConsistentWith(RTPropertyImpl property, RedefinableElement redefinee) 
  {
    boolean consistent;

    // Any redefinee that is not an RTPropertyImpl, or whose redefinition context is invalid,
    // fails.
    if ((redefinee instanceof RTPropertyImpl && redefinee.isRedefinitionContextValid(property)))
    {
      RTPropertyImpl prop = (RTPropertyImpl) redefinee;
      // The raw field is tested, so a redefinee relying on inheritance passes at once.
      if (prop.type == null)
      {
        consistent = true;
      }
      else 
      {
        Type type = property.getType();
        int upperBound = property.upperBound();
        int lowerBound = property.lowerBound();
        Type propType = prop.getType();
        int propUpperBound = prop.upperBound();
        int propLowerBound = prop.lowerBound();
        // without an upper value the redefinee takes over the bounds of the redefined property
        if (prop.getUpperValue() == null)
        {
          propUpperBound = upperBound;
          propLowerBound = lowerBound;
        }

        // Example: property 2..4 with redefinee 2..3 passes if the types conform, while redefinee
        // 2..* fails because an unlimited upper bound exceeds 4. A derived or composite property
        // requires the same of the redefinee.
        consistent = (propType == null ? type == null : propType
            .conformsTo(type))
            && (propLowerBound >= lowerBound)
            && (upperBound == LiteralUnlimitedNatural.UNLIMITED || (propUpperBound != LiteralUnlimitedNatural.UNLIMITED && propUpperBound <= upperBound))
            && (!property.isDerived() || prop.isDerived())
            && (!property.isComposite() || prop.isComposite());
      }
    }
    else 
    {
      consistent = false;
    }

    return consistent;
  }
  
}
