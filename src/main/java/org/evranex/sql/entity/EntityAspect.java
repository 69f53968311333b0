/*
 * Around advice that replaces methods annotated with Setter or Getter by calls to the target
 * entity's setValue and getValue, using the annotation's columnName. Neither advice calls proceed,
 * so the annotated method body never runs.
 */
package org.evranex.sql.entity;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.evranex.commons.reflect.ReflectUtil;
import org.evranex.sql.entity.annotations.Getter;
import org.evranex.sql.entity.annotations.Setter;

@Aspect
public class EntityAspect
{
    //setter 切点
    @Pointcut("@annotation(org.evranex.sql.entity.annotations.Setter)")
    public void setter(){}
    //getter 切点
    @Pointcut("@annotation(org.evranex.sql.entity.annotations.Getter)")
    public void getter(){}
    
    @Around("setter()")
    public Object setValue(ProceedingJoinPoint joinPoint)
    {
        // Passes the first argument as the value and returns the entity itself, whatever the
        // method declares.
        Entity entity = (Entity)joinPoint.getTarget();
        Method m = ReflectUtil.getMethod(joinPoint.getSignature().toLongString(),true);
        Setter setter = m.getAnnotation(Setter.class);
        
        entity.setValue(setter.columnName(), joinPoint.getArgs()[0]);
        return entity;
    }
    
    @Around("getter()")
    public Object getValue(ProceedingJoinPoint joinPoint)
    {
        Entity entity = (Entity)joinPoint.getTarget();
        Method m = ReflectUtil.getMethod(joinPoint.getSignature().toLongString(),true);
        Getter getter = m.getAnnotation(Getter.class);
        
        return entity.getValue(getter.columnName());
    }
}
